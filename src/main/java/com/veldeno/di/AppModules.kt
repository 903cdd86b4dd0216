/*
 * Declares the app's Koin dependency graph: one shared ApiClient, a fresh AccountServiceDao for
 * each request, and the screens' view models, whose constructor arguments Koin resolves by type
 * when each is requested. The module is read through getAppModule or AppModules.appModule,
 * presumably when Koin starts.
 */
package com.veldeno.di

import com.veldeno.cache.AccountServiceDao
import com.veldeno.associateddevices.AssociatedDevicesViewModel
import com.veldeno.ui.popups.PopupsViewModel
import com.veldeno.promotions.catalog.PromotionsCatalogViewModel
import com.veldeno.promotions.list.PromotionsViewModel
import com.veldeno.fragments.aboutMyLtt.VersionCheckerViewModel
import com.veldeno.fragments.account_details.AccountDetailsViewModel
import com.veldeno.network.ApiClient
import com.veldeno.ui.coupon.CouponViewModel
import com.veldeno.ui.promotions.catalog.details.PromotionCatalogDetailsViewModel
import com.veldeno.ui.promotions.details.applicable.ApplicableServicesViewModel
import com.veldeno.ui.update_mobile_number.UpdateMobileNumberViewModel
import com.veldeno.ui.validate_verification_code.VerifyMobileNumberViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

private val appModule = module {
    // Single keeps one ApiClient for the Koin container's lifetime; androidContext() only works if
    // Koin was started with an Android context.
    single {
        ApiClient(context = androidContext())
    }
    // Factory builds a new AccountServiceDao each time one is injected.
    factory {
        AccountServiceDao()
    }
    viewModel { PromotionsViewModel(get()) }
    viewModel { PromotionsCatalogViewModel(get()) }
    viewModel { PromotionCatalogDetailsViewModel(get()) }
    viewModel { CouponViewModel(get()) }
    viewModel { ApplicableServicesViewModel(get()) }
    viewModel { AssociatedDevicesViewModel(get()) }
    viewModel { UpdateMobileNumberViewModel(get()) }
    viewModel { VerifyMobileNumberViewModel(get()) }
    viewModel { AccountDetailsViewModel(get()) }
    viewModel { VersionCheckerViewModel(get()) }
    // Needs two type-resolved dependencies plus the Android context.
    viewModel { PopupsViewModel(get(), androidContext(), get()) }
}

fun getAppModule() = appModule

/**
 * The getter returns the same module instance on every access.
 */
object AppModules { val appModule get() = getAppModule() }
