/*
 * Reads the bundled raw XML resource that lists connected third-party apps, parses it into
 * ConnectedApp objects and returns them in a LoadingResult. It does not use DataManager. A parse
 * or read failure is not turned into an error result; it is rethrown as IllegalArgumentException,
 * so it propagates out of loadInBackground.
 */
package com.selsatia.golive.loader;

import android.content.Context;

import com.selsatia.golive.R;
import com.selsatia.golive.loader.result.LoadingResult;
import com.selsatia.golive.model.ConnectedApp;
import com.selsatia.golive.utils.xml.ConnectedAppsXmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ConnectedAppsLoader extends BaseLoader<List<ConnectedApp>> {

    public ConnectedAppsLoader(Context context) {
        super(context);
    }

    @Override
    public LoadingResult<List<ConnectedApp>> loadInBackground() {
        try {
            ConnectedAppsXmlPullParser parser = new ConnectedAppsXmlPullParser();

            InputStream in = getContext().getResources().openRawResource(R.raw.connected_apps);
            List<ConnectedApp> connectedApps = parser.parse(in);

            return new LoadingResult<>(connectedApps);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Can't parse xml file with 3rd party OTT app list", e);
        }
    }
}
