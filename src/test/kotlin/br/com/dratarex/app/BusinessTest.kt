/*
 * UI tests of the business profile: typing a CNPJ makes the app fill the form from the registry
 * and then the address from the returned CEP, and saving stores the merchant in the dashboard. A
 * save against an outdated revision is refused without losing typed fields.
 */
package br.com.dratarex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BusinessTest : AppTest() {
    @Test
    fun aCnpjFromTheRegistryFillsTheProfileAndItsCepTheAddressThenSaves() {
        signIn()
        unlock()
        tap("Meu negócio")
        tap("Editar cadastro e endereço")
        // Replaces the field's text in one step, so the lookup sees the full CNPJ at once.
        compose.onNode(hasText("CPF ou CNPJ") and hasSetTextAction()).performTextReplacement("44.555.666/0001-81")
        waitForText("CNPJ ativo · dados preenchidos")
        waitForText("Endereço preenchido. Confira o número.")
        // No trade name in the registry: the legal name stands in; the CEP's answer spells the address.
        listOf("ATELIE DUARTE COSTURA LTDA", "Avenida Rio Branco", "156", "Rio de Janeiro", "RJ").forEach { waitForText(it) }
        tap("Salvar")
        waitForText("Negócio salvo.")
        val merchant = state.dashboard.getJSONObject("merchant")
        // The saved document and CEP hold digits only, without mask separators.
        assertEquals(listOf("ATELIE DUARTE COSTURA LTDA", "44555666000181", "20040002"), listOf("name", "document", "cep").map(merchant::getString))
    }

    @Test
    fun aStaleRevisionKeepsTheTypedFieldsAndTakesTheCurrentRevision() = runBlocking {
        signIn()
        unlock()
        val revision = state.dashboard.optInt("merchant_revision").toString()
        // Two editors start from the same revision, as two devices would.
        val here = MerchantViewModel(activity.model.api, mapOf("name" to "Padaria do Centro", "revision" to revision))
        val elsewhere = MerchantViewModel(activity.model.api, mapOf("name" to "Padaria da Esquina", "revision" to revision))
        // The first save moves the server's revision on.
        assertTrue(elsewhere.save())
        // This editor's revision is now stale, so its save returns false.
        assertFalse(here.save())
        assertEquals("O cadastro foi atualizado. Mantivemos seus dados digitados; confira e salve novamente.", here.state.value.error)
        assertEquals("Padaria do Centro", here.state.value.fields["name"])
        // The refreshed revision lets the next save through.
        assertTrue(here.save())
        listOf(here, elsewhere).forEach(MerchantViewModel::viewModelScopeCancel)
    }
}
