/*
 * Maps the four auth fragment layout resource ids to their binding classes for the data-binding
 * runtime. A static table turns each resource id into a local code from 1 to 4.
 * getDataBinder(View, int) uses that code to check the root view's tag and build the matching
 * binding, and returns null for ids not in the table. collectDependencies supplies the base
 * adapters mapper as the single dependency.
 */
package com.quanoria.android.apps.auth.lib.android;

import binding.DataBinderMapper;
import binding.ViewDataBinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;

import androidx.camera.extensions.internal.sessionprocessor.e_2;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import authbinding.AuthFragmentDetailsBinding;
import authbinding.AuthFragmentEntryBinding;
import authbinding.AuthFragmentLoginBinding;
import authbinding.AuthFragmentRegisterBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_AUTHFRAGMENTDETAILS = 1;
    private static final int LAYOUT_AUTHFRAGMENTENTRY = 2;
    private static final int LAYOUT_AUTHFRAGMENTLOGIN = 3;
    private static final int LAYOUT_AUTHFRAGMENTREGISTER = 4;
    /**
     * SparseIntArray.get returns 0 for a missing key, so local codes start at 1 and a lookup of 0
     * means the layout is not one of these four.
     */
    public static final SparseIntArray layoutIds = new SparseIntArray(4);

    static {
        layoutIds.put(R.layout.auth_fragment_details, LAYOUT_AUTHFRAGMENTDETAILS);
        layoutIds.put(R.layout.auth_fragment_entry, LAYOUT_AUTHFRAGMENTENTRY);
        layoutIds.put(R.layout.auth_fragment_login, LAYOUT_AUTHFRAGMENTLOGIN);
        layoutIds.put(R.layout.auth_fragment_register, LAYOUT_AUTHFRAGMENTREGISTER);
    }

    @Override
    public final List<DataBinderMapper> collectDependencies() {
        // The capacity argument reuses the constant 1, which matches the one mapper added below.
        ArrayList<DataBinderMapper> result = new ArrayList<>(LAYOUT_AUTHFRAGMENTDETAILS);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public final ViewDataBinding getDataBinder(View view, int layoutId) {
        // An id outside the table yields 0, which skips the whole block and reaches the null
        // return at the end.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A known layout whose root view has no tag fails here, before any tag comparison.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_AUTHFRAGMENTDETAILS /* 1 */:
                    // The tag must equal the exact string "layout/auth_fragment_details_0". A tag
                    // from any other layout throws, and the message includes the tag that was
                    // received.
                    if (!"layout/auth_fragment_details_0".equals(tag)) {
                        throw new IllegalArgumentException(e_2.m(tag, "The tag for auth_fragment_details is invalid. Received: "));
                    }
                    return new AuthFragmentDetailsBinding(view);
                case LAYOUT_AUTHFRAGMENTENTRY /* 2 */:
                    if (!"layout/auth_fragment_entry_0".equals(tag)) {
                        throw new IllegalArgumentException(e_2.m(tag, "The tag for auth_fragment_entry is invalid. Received: "));
                    }
                    return new AuthFragmentEntryBinding(view);
                case LAYOUT_AUTHFRAGMENTLOGIN /* 3 */:
                    if (!"layout/auth_fragment_login_0".equals(tag)) {
                        throw new IllegalArgumentException(e_2.m(tag, "The tag for auth_fragment_login is invalid. Received: "));
                    }
                    return new AuthFragmentLoginBinding(view);
                case LAYOUT_AUTHFRAGMENTREGISTER /* 4 */:
                    if (!"layout/auth_fragment_register_0".equals(tag)) {
                        throw new IllegalArgumentException(e_2.m(tag, "The tag for auth_fragment_register is invalid. Received: "));
                    }
                    // The register binding is built inline from the views mapped under the root.
                    Object viewsWithIds = AuthFragmentRegisterBinding.viewsWithIds;
                    // mapBindings fills nine slots by index from the views under the root. The
                    // casts below depend on that slot order, for example slot 0 holding the root
                    // layout and slot 8 the button.
                    Object[] bindings = ViewDataBinding.mapBindings(view, 9, AuthFragmentRegisterBinding.viewsWithIds);
                    TextInputEditText firstInput = (TextInputEditText) bindings[5];
                    TextInputLayout firstInputLayout = (TextInputLayout) bindings[4];
                    View topView = (View) bindings[1];
                    ConstraintLayout contentLayout = (ConstraintLayout) bindings[3];
                    TextInputEditText secondInput = (TextInputEditText) bindings[7];
                    TextInputLayout secondInputLayout = (TextInputLayout) bindings[6];
                    ConstraintLayout rootLayout = (ConstraintLayout) bindings[0];
                    ScrollView scrollView = (ScrollView) bindings[2];
                    MaterialButton button = (MaterialButton) bindings[8];
                    // The constructor receives the root view, both text inputs, the top view, the
                    // root layout and the button.
                    AuthFragmentRegisterBinding registerBinding = new AuthFragmentRegisterBinding(view, firstInput, topView, secondInput, rootLayout, button);
                    // All dirty bits are set while the binding is still being assembled, before
                    // the tag changes below.
                    registerBinding.dirtyFlags = -1L;
                    // The layout tag on the root layout is cleared once its views have been
                    // mapped.
                    registerBinding.rootLayout.setTag(null);
                    // Tag the root view with its binding.
                    view.setTag(2131362033, registerBinding);
                    // The flags are written under the binding's own lock so they are settled
                    // before requestRebind runs.
                    synchronized (registerBinding) {
                        registerBinding.dirtyFlags = 4L;
                    }
                    registerBinding.requestRebind();
                    return registerBinding;
            }
        }
        // Reached only for layout ids not in the table.
        return null;
    }

    @Override
    public final ViewDataBinding getDataBinder(int layoutId, View[] views) {
        // Returns null when the array is empty, the id is unknown, or the first view already has a
        // tag. It throws only for a known layout whose first view is untagged.
        if (views.length == 0 || layoutIds.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }
}
