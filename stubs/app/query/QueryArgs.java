// Stand-in for androidx.sqlite's SupportSQLiteProgram (not served here); only a parameter type.
package app.query;

public interface QueryArgs {
}
