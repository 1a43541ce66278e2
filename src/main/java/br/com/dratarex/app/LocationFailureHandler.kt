package br.com.dratarex.app

// Forwards location errors from the merchant editor to the view model
internal class LocationFailureHandler(private val viewModel: MerchantViewModel) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.locationFailure(message)
}
