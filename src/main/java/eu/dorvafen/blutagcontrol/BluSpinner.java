/*
 * Spinner that shows its prompt text as an ordinary item view while nothing is selected.
 * setAdapter wraps the given adapter in a dynamic proxy. The proxy's handler answers getView for
 * negative positions with an inflated prompt view and forwards every other call to the wrapped
 * adapter. Reflection then sets the spinner's selected and next-selected positions to -1.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Extends Android's selection spinner (Spinner) by a prompt text that is rendered like a regular spinner item.
 * The prompt is only displayed if the spinner adapter has no valid selection.
 *
 */
public class BluSpinner extends AppCompatSpinner {

    public BluSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The proxy implements only SpinnerAdapter, so a cast of the spinner's adapter to the concrete
     * adapter class fails. The adapter must be non-null for getClass.
     */
    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(), new Class[]{SpinnerAdapter.class}, new PromptAdapterHandler(adapter));
    }


    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(wrapAdapter(adapter));

        // Runs after super.setAdapter so the -1 replaces any selection that call set. Both methods
        // are private to AdapterView, and any reflective failure is rethrown unchecked.
        try {
            Method resetSelection = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            resetSelection.setAccessible(true);
            resetSelection.invoke(this, -1);

            Method setSelectedPosition = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            setSelectedPosition.setAccessible(true);
            setSelectedPosition.invoke(this, -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    protected class PromptAdapterHandler implements InvocationHandler {

        protected Method getViewMethod;
        protected SpinnerAdapter delegate;

        protected PromptAdapterHandler(SpinnerAdapter delegate) {
            this.delegate = delegate;

            try {
                this.getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            try {
                // The && short-circuits, so args is read only for getView. Calls with null args go
                // straight to the delegate, including equals, hashCode and toString, which a proxy
                // also routes here.
                return method.equals(getViewMethod) && ((Integer) args[0]) < 0 ? createPromptView((Integer) args[0], (View) args[1], (ViewGroup) args[2]) // return the customized prompt view
                        : method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Unwraps the delegate's own exception so callers see it instead of the reflective
                // wrapper.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View createPromptView(int position, View convertView, ViewGroup parent) {

            if (position < 0) {
                // The layout root must be a TextView for this cast. It is inflated against parent
                // without attaching, so it takes the parent's layout params.
                TextView textView = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.blu_spinner_item, parent, false);
                textView.setText(BluSpinner.this.getPrompt());

                return textView;
            } else {
                return delegate.getView(position, convertView, parent);
            }
        }
    }

}
