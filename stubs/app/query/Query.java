// Stand-in for androidx.sqlite's SupportSQLiteQuery (not served here): SQL text plus its binder.
package app.query;

public interface Query {
    String getValue();

    void onEvent(QueryArgs args);
}
