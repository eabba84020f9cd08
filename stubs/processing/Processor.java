// Stand-in for androidx.work's Processor (not served here); only a type.
package processing;

public interface Processor {
}
