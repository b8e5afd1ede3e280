/*
 * Bundles a content Uri with a media id and a post id.
 */
package de.jaldezo.kochrezepte;

import android.net.Uri;

public class ClsCreateAndUploadRecipeImage {
	Uri uri;
	Long mediaID;
	int postID;
	
	public ClsCreateAndUploadRecipeImage(Uri uri, long MediaID, int PostID) {
		this.uri = uri;
		this.mediaID = MediaID;
		this.postID = PostID;
	}
}
