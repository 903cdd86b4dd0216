// Stand-in for koin-android-viewmodel's `viewModel` DSL (package org.koin.android.viewmodel.dsl), whose served
// builds are tied to android.arch ViewModel: the same declaration for androidx ViewModels, handed on to
// koin-androidx-viewmodel. Do not put koin-android-viewmodel on the class path beside it.
@file:JvmName("ModuleExtKt")
package org.koin.android.viewmodel.dsl

import androidx.lifecycle.ViewModel
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.androidx.viewmodel.dsl.viewModel as androidxViewModel

inline fun <reified T : ViewModel> Module.viewModel(
    qualifier: Qualifier? = null,
    override: Boolean = false,
    noinline definition: Definition<T>
): BeanDefinition<T> = androidxViewModel(qualifier, override, definition)
