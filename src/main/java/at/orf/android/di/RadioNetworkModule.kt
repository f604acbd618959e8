/*
 * Declares the networking module: a named endpoint string, one OkHttpClient, one Gson and the
 * Retrofit RadioApi built from those three. The endpoint passes through backendUrl, so a system
 * property can redirect the whole API to another host. The same Gson instance is shared by the
 * container and used by Retrofit's converter.
 */
package at.orf.android.di

import at.orf.android.api.RadioApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val radioNetworkModule = module {
    // This qualifier name must match the one used in the RadioApi lookup below. An unqualified
    // String lookup would not find it.
    single(named("radioEndpoint")) { provideEndpoint() }
    // A client with the library defaults, shared by everything that injects OkHttpClient.
    single { OkHttpClient() }
    single { provideGson() }
    // The three lookups map, in order, to the endpoint, the client and the Gson registered above.
    single { provideRadioRestInterface(get(named("radioEndpoint")), get(), get()) }
}

/** The system property "radio.backend" (a base URL such as http://127.0.0.1:8080/) replaces the host of a server address. */
fun backendUrl(url: String): String =
    System.getProperty("radio.backend")?.let { url.replaceFirst(Regex("^https?://[^/]+/"), it) } ?: url

private fun provideEndpoint(): String = backendUrl("https://audioapi.radio.example/vbg/api/json/current/")

/**
 * DateTime values are written as their toString text, the ISO 8601 form. DateTimeDeserializer is
 * registered for the same type first.
 */
fun provideGson(): Gson = GsonBuilder()
    .registerTypeAdapter(DateTime::class.java, DateTimeDeserializer())
    .registerTypeAdapter(DateTime::class.java, JsonSerializer<DateTime> { dateTime, _, _ -> JsonPrimitive(dateTime.toString()) })
    .create()

/**
 * Retrofit's baseUrl rejects a URL whose path does not end in "/". The default endpoint meets
 * this, and so does a backend override that ends in "/".
 */
fun provideRadioRestInterface(endpoint: String, okHttpClient: OkHttpClient, gson: Gson): RadioApi {
    val retrofit = Retrofit.Builder()
            .baseUrl(endpoint)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    // Returns a generated implementation of RadioApi whose calls go through the given client and
    // Gson converter.
    return retrofit.create(RadioApi::class.java)
}
