// Stand-in for the SuperAwesome SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package tv.superawesome.sdk.publisher;

public interface SAInterface {
    void onEvent(int placementId, SAEvent event);
}
