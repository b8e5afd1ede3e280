/*
 * Holds a user's ID, token, nick, gender, email, image and subscription flag.
 */
package de.jaldezo.kochrezepte;

public class ClsUserInfo {
    public String userID;
    public String token;
    public String nick;
    public String gender;
    public String email;
    public String image;
    public Boolean activeSubscription;

    /**
     * Every field starts as an empty string or false instead of null, so an unset user can be
     * compared without null checks.
     */
    public ClsUserInfo() {
        userID = "";
        token = "";
        nick = "";
        gender = "";
        email = "";
        image = "";
        activeSubscription = false;
    }

    public ClsUserInfo(String userID, String token, String nick, String gender, String token_expire, String email, String image, Boolean activeSubscription) {
        this.userID = userID;
        this.token = token;
        this.nick = nick;
        this.gender = gender;
        this.email = email;
        this.image = image;
        this.activeSubscription = activeSubscription;
    }
}
