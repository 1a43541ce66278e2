package br.com.dratarex.app

// Saves the merchant and hands the saved record to the payment model
internal suspend fun saveMerchant(model: MerchantViewModel, payment: PayModel) {
    model.save { account -> payment.applyMerchant(account) }
}
