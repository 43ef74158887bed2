/*
 * Plain data holder for a movie entry: title and description can be set, and getUri turns the
 * stored url string into a URI.
 */
package com.belvotro.optochartsplus;

import java.net.URI;
import java.net.URISyntaxException;

public class Movie {
    private long movieId;
    private String title;
    private String description;
    private String url;

    private static final String defaultValue = "d";

    public Movie(){}

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null both when no url is set and when the url is not valid URI syntax, so callers
     * cannot tell these cases apart.
     */
    public URI getUri() {
        if (getUrl() == null) {
            return null;
        }
        try {
            return new URI(getUrl());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Only the id and title are printed.
        return "Movie{id=" + movieId + ", title='" + title + "'}";
    }

}
