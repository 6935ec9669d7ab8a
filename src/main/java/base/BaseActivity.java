package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity that the app's screens extend.
 */
public class BaseActivity extends AppCompatActivity {
}
