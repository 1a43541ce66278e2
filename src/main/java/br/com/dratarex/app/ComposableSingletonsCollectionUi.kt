/*
 * Holds the fixed text and icon content of a Pix receiving flow as composable lambdas kept in one
 * object, so every reference to a val returns the same lambda instance. The lambdas with a
 * RowScope receiver fit the content slot of Material 3 buttons. Those with no receiver fit label,
 * title and icon slots, and the one with a LazyItemScope receiver can be emitted as a lazy list
 * item. None takes parameters or reads app state, so each shows the same strings wherever it is
 * placed.
 */
package br.com.dratarex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCollectionUi {
    /**
     * The space after the currency sign keeps a gap before whatever follows in the same slot, and
     * titleLarge matches the heading in productOrServiceItem.
     */
    val currencyLabel: @Composable (() -> Unit) = {
        Text("R$ ", style = MaterialTheme.typography.titleLarge)
    }

    /**
     * Each icon val passes a drawable resource and a Portuguese caption to Symbol, so how it looks
     * and is announced depends on Symbol.
     */
    val selectItemsSymbol: @Composable (() -> Unit) = {
        Symbol(R.drawable.ic_grid_view, "Selecionar itens do catálogo")
    }

    val acceptFeeButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Aceitar taxa Quelpa")
    }

    val configureStoreButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Configurar loja para receber")
    }

    val cancelAttemptButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar tentativa")
    }

    val confirmTextButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Confirmar")
    }

    val cancelTextButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val purchaseOrServiceLabel: @Composable (() -> Unit) = {
        Text("Compra ou serviço")
    }

    val receiptDescriptionLabel: @Composable (() -> Unit) = {
        Text("Descrição no comprovante")
    }

    /**
     * Emits two Text calls with no layout of their own, so their arrangement comes from the item
     * that hosts them, with titleLarge for the heading and bodyMedium for the hint.
     */
    val productOrServiceItem: @Composable (LazyItemScope.() -> Unit) = {
        Text("Produto ou serviço?", style = MaterialTheme.typography.titleLarge)
        Text(
            text = "Escolha o item para gerar o Pix. Confira o valor abaixo.",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val customDescriptionButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Informar uma descrição avulsa")
    }

    val manageCatalogButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Gerenciar catálogo na Loja")
    }

    val addAnotherBankButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Adicionar outro banco")
    }

    val understoodButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Entendi")
    }

    val receiptDetailsTitle: @Composable (() -> Unit) = {
        Text("Detalhes do recebimento")
    }

    val acceptAndContinueButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Aceitar e continuar")
    }

    val notNowButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Agora não")
    }

    /**
     * This label and acceptFeeButtonText name the same fee, so a change to the fee's wording has
     * to be made in both strings.
     */
    val singleFeeLabel: @Composable (() -> Unit) = {
        Text("Taxa única Quelpa")
    }

    val refreshSymbol: @Composable (() -> Unit) = {
        Symbol(R.drawable.ic_refresh, "Atualizar")
    }

    val statementAndFeesButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Extrato e tarifas")
    }

    val receivePixButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Receber um Pix")
    }

    val viewPreviousButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Ver anteriores")
    }

    val viewFeesButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Ver tarifas")
    }

    val copyButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Copiar")
    }

    val shareButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Compartilhar")
    }

    val cancelPixButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar Pix")
    }

    /**
     * Same text as cancelAttemptButtonText but a separate val, so either can change without
     * touching the other.
     */
    val cancelAttemptOutlinedButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar tentativa")
    }

    val receiveAnotherPixButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Receber outro Pix")
    }

    /**
     * The action texts here, like this one, depend only on the string and on the button that hosts
     * them, so the same val can be reused by several buttons.
     */
    val continueButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Continuar")
    }
}
