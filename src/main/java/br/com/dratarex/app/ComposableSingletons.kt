/*
 * Holds the ready-made composable content for the device access screen: one lambda draws the app
 * logo as a square sized from its box's constraints, and the rest render fixed Portuguese button
 * labels. Because each is a val in an object, every caller receives the same lambda instance.
 */
package br.com.dratarex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file provides the static composable lambdas used by the DeviceAccess screen.
object ComposableSingletons {
    
    object DeviceAccess {
        /**
         * The BoxWithConstraintsScope receiver supplies maxWidth and maxHeight, so this must be
         * used as BoxWithConstraints content; a 300dp by 500dp box gives a 300dp square logo with
         * 48dp rounded corners.
         */
        internal val logoLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
            // Logo is at most 368dp, and never larger than the available space
            val logoSize = minOf(368.dp, maxWidth, maxHeight)
            Image(
                painter = painterResource(R.drawable.launcher_original),
                contentDescription = "Logo DratarexPay",
                modifier = Modifier
                    .size(logoSize)
                    .clip(RoundedCornerShape(48.dp))
            )
        }
        
        /**
         * The RowScope receiver matches the content slot of Material3 buttons; this is the only
         * label here set at 18sp and bold.
         */
        internal val enterButtonLambda: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Entrar", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        internal val passwordTextButtonLambda: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Entrar com senha do celular")
        }
        internal val pinTextButtonLambda: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Entrar com PIN")
        }
        /**
         * Shares its text with passwordTextButtonLambda and passwordTextButtonLambda2, so editing
         * one label leaves the others unchanged.
         */
        internal val outlinedPasswordButtonLambda: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Entrar com senha do celular")
        }
        internal val passwordTextButtonLambda2: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Entrar com senha do celular")
        }
        /**
         * Uses the default text style from the surrounding theme, like the other plain labels.
         */
        internal val backButtonLambda: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text("Voltar")
        }
    }
}
