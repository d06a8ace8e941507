// Stand-in for the Cast Companion Library's VideoMediaRouteDialogFactory (the library is not
// served). The stand-in route button connects straight to its one pretend device, so no route
// dialogs are made and this only marks the configuration choice.
package com.google.android.libraries.cast.companionlibrary.cast.dialog.video;

public class VideoMediaRouteDialogFactory {

    public VideoMediaRouteDialogFactory() {
    }
}
