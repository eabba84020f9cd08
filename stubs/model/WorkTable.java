// Stand-in for androidx.work's WorkSpecDao (not served here); only a type.
package model;

public interface WorkTable {
}
