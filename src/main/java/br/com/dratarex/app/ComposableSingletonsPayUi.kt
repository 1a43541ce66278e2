/*
 * Holds fixed composable lambdas (a brand mark, icons and text labels) as properties of one
 * object, so screens can pass them straight into slots. Lambdas with a RowScope receiver fit
 * row-based content slots such as button content. The ColumnScope one fits column slots, and the
 * plain ones fit title, text or icon slots.
 */
package br.com.dratarex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each property is set once, when the object is first accessed, so every caller gets the same
 * lambda instance on every recomposition rather than a new one.
 */
internal object ComposableSingletonsPayUi {
  val brandLogo: @Composable () -> Unit = @Composable {
    Brand()
  }

  val backIcon: @Composable () -> Unit = @Composable {
    Symbol(resId = R.drawable.ic_arrow_back, contentDescription = "Voltar")
  }

  val settingsIcon: @Composable () -> Unit = @Composable {
    Symbol(resId = R.drawable.ic_settings, contentDescription = "Ajustes")
  }

  val confirmButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Confirmar")
  }

  val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Cancelar")
  }

  /**
   * Shows the same text as confirmButtonLabel but has no RowScope receiver, so it fits slots that
   * take a plain composable.
   */
  val confirmText: @Composable () -> Unit = @Composable {
    Text(text = "Confirmar")
  }

  /**
   * Draws nothing; it fills a required column slot while leaving it empty.
   */
  val emptyColumnContent: @Composable ColumnScope.() -> Unit = @Composable { }

  /**
   * Unlike closeIcon below, this is fixed at 18 dp, giving a smaller close mark for a notice.
   */
  val closeNoticeIcon: @Composable () -> Unit = @Composable {
    Symbol(
        resId = R.drawable.ic_close,
        contentDescription = "Fechar aviso",
        modifier = Modifier.size(18.dp)
    )
  }

  val refreshButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Atualizar")
  }

  val editProfileButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Editar cadastro e endereço")
  }

  val editButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Editar")
  }

  val removeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Remover")
  }

  val shareCatalogButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Compartilhar catálogo")
  }

  val floatingButtonTitle: @Composable () -> Unit = @Composable {
    Text(text = "Botão flutuante")
  }

  val floatingButtonDescription: @Composable () -> Unit = @Composable {
    Text(text = "Acesso rápido ao DratarexPay")
  }

  val statusBarTitle: @Composable () -> Unit = @Composable {
    Text(text = "Barra de status")
  }

  val statusBarDescription: @Composable () -> Unit = @Composable {
    Text(text = "Atalho de recebimentos")
  }

  val androidPermissionsButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Permissões no Android")
  }

  val acceptTermsButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Aceitar condições")
  }

  /**
   * No modifier is passed, so the icon's size is left to Symbol's own default.
   */
  val closeIcon: @Composable () -> Unit = @Composable {
    Symbol(resId = R.drawable.ic_close, contentDescription = "Fechar")
  }
}
