// Stand-in for the compat activity that IntroActivity and MainActivity extend. The real one is
// androidx.appcompat's, served only as an AAR whose AppCompat theme this build's aapt can't make;
// the activities call only android.app.Activity's members, so this plain Activity serves them.
package d;

import android.app.Activity;

public class b_2 extends Activity {
}
