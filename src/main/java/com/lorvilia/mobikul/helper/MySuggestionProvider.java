/*
 * Records recent search queries for Android search suggestions. AUTHORITY is the class's full
 * name, and DATABASE_MODE_QUERIES stores only the query text.
 */
package com.lorvilia.mobikul.helper;

import android.content.SearchRecentSuggestionsProvider;

/**
 * <h1>MysuggestionProvider</h1>
 * <p> content provider responsible for managing search suggestion</p>
 */
@SuppressWarnings("RedundantModifier")
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = MySuggestionProvider.class.getName();
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
