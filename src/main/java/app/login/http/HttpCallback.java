package app.login.http;

// Marker type for request callbacks; implemented by PalmIdImpl.ResultCallback.
public interface HttpCallback<T> {
}
