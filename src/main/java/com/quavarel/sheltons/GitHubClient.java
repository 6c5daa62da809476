/*
 * Builds the REST client that CatsList uses to fetch one page of category items. createService
 * wraps a new OkHttp client in a Retrofit RestAdapter and returns an implementation of GitHub. Its
 * searchRepos call returns once the JSON is parsed into a SearchResponse of Repo objects.
 */
package com.quavarel.sheltons;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class GitHubClient {

    /**
     * The method returns a value rather than taking a callback, so Retrofit runs it synchronously;
     * CatsList therefore calls it in doInBackground.
     */
    interface GitHub {
        @GET("/user/batak/script.php")
        SearchResponse searchRepos(
                @Query("type") String category,
                @Query("q") String query,
                @Query("order") String order,
                @Query("page") int page,
                @Query("per_page") int itemsPerPage
        );
    }



    public static GitHub createService() {

        // A new client on each createService call, with 10 s connect and write timeouts, a 30 s
        // read timeout and no response cache.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cache(null)
                .build();


        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint("http://backend.example")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setClient(new com.jakewharton.retrofit.Ok3Client(client));
        RestAdapter adapter = builder.build();
        return adapter.create(GitHub.class);
    }



    public static class SearchResponse {

        /**
         * Gson fills this list from the JSON key result; Repo fields map by their own names.
         */
        @SerializedName("result")
        List<Repo> results;
    }




    public static class Repo {
        public int stars;
        public int id;
        public String owner;
        public String name;
        public String forks;
        public String category;
        public String language;
        public String date;
        public String description;
        public String imageUrl;
    }
}
