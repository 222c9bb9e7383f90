/*
 * Activity that only sets the activity_maakaart layout, with no behavior of its own beyond that.
 */
package kma.tellikma;

import android.os.Bundle;

public class MaakaartActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_maakaart);
  }

  private void kuvaPunktid() {
  }
}
