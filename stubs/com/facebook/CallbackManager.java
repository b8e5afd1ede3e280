// Stand-in for the Facebook SDK's callback manager (the SDK can't be had here). The stand-in
// sign-in opens no Facebook screen, so no activity result ever belongs to it: onActivityResult
// answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
