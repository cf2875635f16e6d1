/*
 * Fills the inside of a Google Maps marker info window with the marker's title and a picture whose
 * URL is the marker's snippet. A copy saved under the tour's folder on external storage is
 * preferred; otherwise Universal Image Loader, whose shared instance the constructor configures,
 * downloads it. Returning null from getInfoWindow keeps the map's default frame, so the map then
 * asks getInfoContents for the body.
 */
package com.callavia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.callavia.R;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class MapPopupAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;
    protected ImageLoader imageLoader = null;
    Marker currMarker = null;
    private DisplayImageOptions displayOptions;
    private String sTourID;

    public MapPopupAdapter(LayoutInflater inflater, Context context, String TourID) {
        this.inflater = inflater;
        imageLoader = ImageLoader.getInstance();
        // Two loader threads, one cached size per image in memory, and disc cache file names built
        // from hash codes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheExtraOptions(480, 320, null)
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .build();
        imageLoader.init(config);

        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.transparent)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
        sTourID = TourID;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return(null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        View popup = inflater.inflate(R.layout.map_popup, null);
        currMarker = marker;
        TextView tv = (TextView)popup.findViewById(R.id.title);
        tv.setText(marker.getTitle());
        ImageView iv = (ImageView)popup.findViewById(R.id.icon);

        // check if image already exists locally
        String sImageURL = marker.getSnippet();
        // The local copy is matched by the last segment of the snippet URL: a snippet ending in
        // /img/a.jpg looks for iTours/<tour>/a.jpg.
        String sImageFileName = getFilenameFromURL(sImageURL);

        String sImagePath = buildFileName(sTourID, sImageFileName);
        iv.setTag(sImagePath);

        Uri uri = Uri.parse(sImagePath);
        String sNewPath = uri.getPath();
        File file = new File(sNewPath);
        if (file.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(sNewPath);
            // decodeFile returns null for an unreadable or non-image file, which falls back to the
            // download.
            if (bm!=null)
                iv.setImageBitmap(bm);
            else
                imageLoader.displayImage(sImageURL, iv, displayOptions);
        } else {
            imageLoader.displayImage(sImageURL, iv, displayOptions);
        }
        // end check if image already exists locally
        return(popup);
    }

    private String getFilenameFromURL(String sURL) {

        // With no slash, lastIndexOf gives -1, so the whole string is returned.
        String fileName = sURL.substring( sURL.lastIndexOf('/')+1, sURL.length());
        return fileName;
    }

    private String buildFileName(String sFolderName, String sFileName) {

        String sPath = Environment.getExternalStorageDirectory() + "/iTours/" + sFolderName + "/" + sFileName;
        File file = new File(sPath);
        if (file.exists()) sPath = "file://" + sPath;
        else sPath = sFileName;
        return sPath;

    }
}
