// Stand-in for androidx.work's WorkSpec (not served here); only a type.
package model;

public final class WorkSpec {
}
