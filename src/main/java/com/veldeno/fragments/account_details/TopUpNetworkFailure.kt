/*
 * A network failure that carries a number string; topup fills it from the "voucher" parameter.
 */
package com.veldeno.fragments.account_details

import com.veldeno.shared.failure.NetworkFailure

class TopUpNetworkFailure(val number: String) : NetworkFailure()
