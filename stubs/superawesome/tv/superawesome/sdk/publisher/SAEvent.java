// Stand-in for the SuperAwesome SDK: a plain ad SDK that lets the adapter run; no ad is fetched.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded, adEmpty, adFailedToLoad, adAlreadyLoaded, adShown, adFailedToShow, adClicked, adEnded, adClosed
}
