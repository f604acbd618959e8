/*
 * Registers with Koin the push backend URL, a push application name chosen by build flavor, and a
 * Retrofit PushApi built on that URL. The API singleton combines the named URL with an
 * OkHttpClient and a Gson resolved from other modules.
 */
package at.orf.android.di

import at.orf.android.BuildConfig
import at.orf.android.api.PushApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val pushNetworkModule = module {
    single(named("pushEndpoint")) { provideEndpoint() }
    single(named("pushApplicationName")) { providePushApplicationName() }
    single { providePushRestInterface(get(named("pushEndpoint")), get(), get()) }
}

private fun provideEndpoint(): String {
    return when (BuildConfig.FLAVOR) {
        else -> backendUrl("https://appfeeds.radio.example/Push.WebApi/")
    }
}

private fun providePushApplicationName(): String {
    // Only the vorarlberg flavor gets its own name; every other flavor, including unknown ones,
    // falls back to wie.
    return when (BuildConfig.FLAVOR) {
        "vorarlberg" -> "vorarlberg.radio.example"
        else -> "wie"
    }
}

/**
 * Retrofit rejects a base URL whose path does not end in a slash when baseUrl is called.
 */
fun providePushRestInterface(endpoint: String, okHttpClient: OkHttpClient, gson: Gson): PushApi {
    val retrofit = Retrofit.Builder()
            .baseUrl(endpoint)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    return retrofit.create(PushApi::class.java)
}
