/*
 * Lets a framework PreferenceActivity use the AppCompat support action bar by routing its content,
 * menu, title and lifecycle calls into one AppCompatDelegate that is created on first use.
 * Lifecycle calls are ordered around the framework's own: the delegate is set up before
 * super.onCreate, and is called after super for post-create, post-resume, configuration change,
 * stop and destroy. Subclasses set content and the toolbar through these overrides, so views land
 * in the delegate's decor rather than the plain framework window.
 */
package eu.dorvafen.blutagcontrol;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A {@link android.preference.PreferenceActivity} that forwards its lifecycle, content and menu calls to an
 * {@link AppCompatDelegate}, so that it can use a support action bar.
 */
public abstract class DelegateActivity extends android.preference.PreferenceActivity {
	private AppCompatDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory has to be installed before super.onCreate and before any inflation, so
		// that AppCompat can substitute its own widgets for inflated views.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Content goes through the delegate so that it sits inside the delegate's decor, beneath
		// the support action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the support action bar's title in step with the activity title.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	/**
	 * Created on first call and then reused, so every forwarded call reaches the same delegate; no
	 * callback is passed.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, /*callback*/null);
		}
		return delegate;
	}
}
