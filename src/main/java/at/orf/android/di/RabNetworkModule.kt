/*
 * Registers with Koin the story API base URL and a Frontpage URL, both under a flavor-specific
 * path segment, plus a Retrofit RabApi built on the base URL. Each qualified URL is computed once,
 * when its singleton is first requested.
 */
package at.orf.android.di

import at.orf.android.BuildConfig
import at.orf.android.api.RabApi
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val rabNetworkModule = module {
    // For vorarlberg the path ends in /api/v3/vorarlberg/, and for every other flavor in
    // /api/v3/wien/, before backendUrl is applied.
    single(named("storyEndpoint")) { provideEndpoint(provideVariantEndpointSuffix()) }
    single(named("storyWebViewEndpoint")) { storyWebViewEndpoint(provideVariantEndpointSuffix()) }
    single { provideStoriesRestInterface(get(named("storyEndpoint")), get(), get()) }
}

private fun storyWebViewEndpoint(endpointSuffix: String): String = "${provideEndpoint(endpointSuffix)}/Frontpage"
/**
 * File-private, so it does not clash with the same-named function in PushNetworkModule.kt.
 */
private fun provideEndpoint(endpointSuffix: String): String = backendUrl("https://appfeeds.radio.example/RadioAppBackend/api/v3/$endpointSuffix/")

private fun provideVariantEndpointSuffix(): String {
    return when (BuildConfig.FLAVOR) {
        "vorarlberg" -> "vorarlberg"
        else -> "wien"
    }
}

fun provideStoriesRestInterface(endpoint: String, okHttpClient: OkHttpClient, gson: Gson): RabApi {
    val retrofit = Retrofit.Builder()
            .baseUrl(endpoint)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    return retrofit.create(RabApi::class.java)
}
