/*
 * Parses files/radiolist.xml in one forward pass with an XmlPullParser. Each category element's
 * three attributes go into one list, and each track element's ten attributes go into ten parallel
 * lists, all held in static fields. Building an instance is what loads the data: it first points
 * every field at a new empty list, then fills them, and the static getters hand those lists out.
 * Elements are matched by tag name alone, so their nesting in the file does not matter.
 */
package ru.bririra.radiokrishna_help.classes;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the downloaded playlist, files/radiolist.xml, into static parallel lists: entry i of each
 * track list describes the same track. Categories are {id, title, image}. Without the file all
 * lists are empty.
 */
public class MusicRepositoryHelper {

    /**
     * One {id, title, image} array per category element, in file order; a missing attribute gives
     * null in its slot.
     */
    private static ArrayList<String[]> categorys = new ArrayList<>();
    /**
     * In every track list below, index i belongs to the i-th track element, because all ten values
     * are appended together for each track.
     */
    private static ArrayList<String> id = new ArrayList<>();
    private static ArrayList<String> category_id = new ArrayList<>();
    private static ArrayList<String> artists = new ArrayList<>();
    private static ArrayList<String> titles = new ArrayList<>();
    private static ArrayList<String> urls = new ArrayList<>();
    private static ArrayList<String> downloads = new ArrayList<>();
    private static ArrayList<String> types = new ArrayList<>();
    private static ArrayList<String> images = new ArrayList<>();
    private static ArrayList<String> seekables = new ArrayList<>();
    private static ArrayList<String> dateaddeds = new ArrayList<>();

    public MusicRepositoryHelper(Context context) {
        // New lists on every construction, so loading twice does not duplicate tracks and a
        // missing file leaves everything empty. Lists a caller fetched earlier keep the old data,
        // since the fields now point elsewhere.
        categorys = new ArrayList<>();
        id = new ArrayList<>();
        category_id = new ArrayList<>();
        artists = new ArrayList<>();
        titles = new ArrayList<>();
        urls = new ArrayList<>();
        downloads = new ArrayList<>();
        types = new ArrayList<>();
        images = new ArrayList<>();
        seekables = new ArrayList<>();
        dateaddeds = new ArrayList<>();

        File file = new File(context.getFilesDir(), "radiolist.xml");
        // Without the file the lists stay empty rather than keeping an earlier load.
        if (!file.exists())
            return;
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration or detect
            // it.
            parser.setInput(is, null);
            // Steps through the parse events up to END_DOCUMENT and uses only START_TAG events, so
            // text and end tags are skipped.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType != XmlPullParser.START_TAG)
                    continue;
                if (parser.getName().equals("category")) {
                    categorys.add(new String[]{parser.getAttributeValue(null, "id"),
                            parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "image")});
                } else if (parser.getName().equals("track")) {
                    // Every attribute is read even when absent, which adds null and keeps all ten
                    // lists the same length.
                    id.add(parser.getAttributeValue(null, "id"));
                    category_id.add(parser.getAttributeValue(null, "category_id"));
                    artists.add(parser.getAttributeValue(null, "artist"));
                    titles.add(parser.getAttributeValue(null, "title"));
                    urls.add(parser.getAttributeValue(null, "url"));
                    downloads.add(parser.getAttributeValue(null, "download"));
                    types.add(parser.getAttributeValue(null, "type"));
                    images.add(parser.getAttributeValue(null, "image"));
                    seekables.add(parser.getAttributeValue(null, "seekable"));
                    dateaddeds.add(parser.getAttributeValue(null, "dateadded"));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // A parse or read error ends the loop but keeps what was read so far. Each track's ten
            // values are added with no throwing call between them, so the lists stay aligned.
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared list itself, so a caller's change is seen by every other caller.
     */
    public static ArrayList<String[]> getCategorys() {
        return categorys;
    }

    public static ArrayList<String> getId() {
        return id;
    }

    public static ArrayList<String> getCategory_id() {
        return category_id;
    }

    public static ArrayList<String> getArtists() {
        return artists;
    }

    public static ArrayList<String> getTitles() {
        return titles;
    }

    public static ArrayList<String> getUrls() {
        return urls;
    }

    public static ArrayList<String> getDownloads() {
        return downloads;
    }

    public static ArrayList<String> getTypes() {
        return types;
    }

    public static ArrayList<String> getImages() {
        return images;
    }

    public static ArrayList<String> getSeekables() {
        return seekables;
    }

    public static ArrayList<String> getDateAddeds() {
        return dateaddeds;
    }
}
