package br.com.dratarex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is held in a val of this object, so every use shares one instance instead of
 * building a new lambda on each recomposition. Texts are fixed Portuguese strings, so changing one
 * here changes every screen that passes that val.
 */
internal object ComposableSingletonsCollectionUi {
    /**
     * The trailing space in "R$ " keeps the currency symbol apart from whatever is laid out right
     * after it.
     */
    val `currencyLabel-1`: @Composable (() -> Unit) = {
        Text("R$ ", style = MaterialTheme.typography.titleLarge)
    }

    val `selectItemsSymbol-1`: @Composable (() -> Unit) = {
        Symbol(R.drawable.ic_grid_view, "Selecionar itens do catálogo")
    }

    /**
     * The RowScope receiver lets these vals be passed straight as button content, which Compose
     * lays out in a row.
     */
    val `acceptFeeButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Aceitar taxa Quelpa")
    }

    val `configureStoreButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Configurar loja para receber")
    }

    val `cancelAttemptButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar tentativa")
    }

    val `confirmTextButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Confirmar")
    }

    val `cancelTextButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    val `purchaseOrServiceLabel-1`: @Composable (() -> Unit) = {
        Text("Compra ou serviço")
    }

    val `receiptDescriptionLabel-1`: @Composable (() -> Unit) = {
        Text("Descrição no comprovante")
    }

    /**
     * The LazyItemScope receiver lets this be passed as the content of a lazy list item.
     */
    val `productOrServiceItem-1`: @Composable (LazyItemScope.() -> Unit) = {
        Text("Produto ou serviço?", style = MaterialTheme.typography.titleLarge)
        Text(
            text = "Escolha o item para gerar o Pix. Confira o valor abaixo.",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val `customDescriptionButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Informar uma descrição avulsa")
    }

    val `manageCatalogButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Gerenciar catálogo na Loja")
    }

    val `addAnotherBankButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Adicionar outro banco")
    }

    val `understoodButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Entendi")
    }

    val `receiptDetailsTitle-1`: @Composable (() -> Unit) = {
        Text("Detalhes do recebimento")
    }

    val `acceptAndContinueButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Aceitar e continuar")
    }

    val `notNowButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Agora não")
    }

    val `singleFeeLabel-1`: @Composable (() -> Unit) = {
        Text("Taxa única Quelpa")
    }

    val `refreshSymbol-1`: @Composable (() -> Unit) = {
        Symbol(R.drawable.ic_refresh, "Atualizar")
    }

    val `statementAndFeesButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Extrato e tarifas")
    }

    val `receivePixButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Receber um Pix")
    }

    val `viewPreviousButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Ver anteriores")
    }

    val `viewFeesButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Ver tarifas")
    }

    val `copyButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Copiar")
    }

    val `shareButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Compartilhar")
    }

    val `cancelPixButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar Pix")
    }

    /**
     * Same text as cancelAttemptButtonText-1 but a separate val, so either can change without
     * touching the other.
     */
    val `cancelAttemptOutlinedButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar tentativa")
    }

    val `receiveAnotherPixButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Receber outro Pix")
    }

    val `continueButtonText-1`: @Composable (RowScope.() -> Unit) = {
        Text("Continuar")
    }
}
