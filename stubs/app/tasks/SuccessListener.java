// Stand-in for Play services' OnSuccessListener (not served here).
package app.tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
