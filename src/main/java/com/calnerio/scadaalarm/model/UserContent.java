package com.calnerio.scadaalarm.model;

import android.content.res.Resources;
import android.util.Patterns;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.calnerio.scadaalarm.R;
import com.calnerio.scadaalarm.app.Application;
import com.calnerio.scadaalarm.exception.LoginException;
import com.calnerio.scadaalarm.exception.QueryFailedException;
import com.calnerio.scadaalarm.exception.ResetPasswordException;
import com.calnerio.scadaalarm.exception.SignupException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base for the user store: account actions (sign-up, login, logout, password reset, push
 * subscription) are left to the database implementation. The static helpers read the cached users
 * through ContentFactory.
 */
public abstract class UserContent extends AbstractContent<User> {

    /**
     * Built from string resources on first use and then kept for the process. Keys are the
     * display labels, the same strings as the entries of R.array.permission_array.
     */
    private static BiMap<String, Integer> mPermissionNameToValueMap;

    /**
     * Called when a password reset request finishes; e is null on success.
     */
    public interface PasswordResetCallback {
        void done(ResetPasswordException e);
    }

    /**
     * @return the logged-in user, or null when nobody is logged in
     */
    public abstract User getCurrentUser();

    public abstract void signUp(User user) throws SignupException;

    public abstract void subscribe(String channel);

    public abstract void login(String username, String password) throws LoginException;

    public abstract void logout();

    public abstract void resetPassword(String email, PasswordResetCallback callback);

    public static void loadUsers(Content.WhereUpdatedAt updatedAt) throws QueryFailedException {
        ContentFactory.getUserContent().load(updatedAt);
    }

    public static boolean isCurrentUserAdmin() {
        User user = ContentFactory.getUserContent().getCurrentUser();
        return user != null && User.USER_PERMISSION_ADMIN.equals(user.getPermission());
    }

    /**
     * Helper method that returns a list of User objects sorted in ascending order by name
     * ("first last (username)")
     */
    public static List<User> toSortedList() {
        List<User> users = ContentFactory.getUserContent().toList();

        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User u1, User u2) {
                return u1.getName().compareTo(u2.getName());
            }
        });

        return users;
    }

    /**
     * Sorts the list in place by ascending priority (1 = call first). The sort is stable, so users
     * of equal priority keep their order.
     */
    public static void sortByPriority(List<User> users) {
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User u1, User u2) {
                return u1.getPriority().compareTo(u2.getPriority());
            }
        });
    }

    /**
     * @return a cached user with this e-mail (trimmed, ignoring case), or null
     */
    public static User findByEmail(String email) {
        if (email == null) {
            return null;
        }
        String wanted = email.trim();
        for (User user : ContentFactory.getUserContent().toList()) {
            if (user.getEmail() != null && user.getEmail().trim().equalsIgnoreCase(wanted)) {
                return user;
            }
        }
        return null;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Creates the internal bidirectional map for looking up permission both ways.
     */
    private static void buildPermissionBiMap() {

        // Only need to do this once...
        if (mPermissionNameToValueMap == null) {
            Resources res = Application.getContext().getResources();

            ImmutableBiMap.Builder<String, Integer> builder = new ImmutableBiMap.Builder<String, Integer>();
            builder.put(res.getString(R.string.permission_standard), User.USER_PERMISSION_STANDARD);
            builder.put(res.getString(R.string.permission_admin), User.USER_PERMISSION_ADMIN);

            mPermissionNameToValueMap = builder.build();
        }
    }

    /**
     * Return the permission value for a display label. An unknown label gives
     * USER_PERMISSION_UNDEFINED, which User.setPermission stores as standard.
     */
    public static Integer getPermissionTypeInteger(String permission) {
        buildPermissionBiMap();

        Integer value = mPermissionNameToValueMap.get(permission);
        if (value == null) {
            value = User.USER_PERMISSION_UNDEFINED;
        }
        return value;
    }

    /**
     * Return the display label for a permission value, or null if it has none.
     */
    public static String getPermissionTypeString(Integer permission) {
        buildPermissionBiMap();

        return mPermissionNameToValueMap.inverse().get(permission);
    }

    /**
     * Returns a new User carrying only the objectId, with every other field unset. Returns null
     * when there is no id.
     */
    @Override
    public User createWriteable(User object) {
        if (object.getObjectId() != null) {
            return new User(object.getObjectId());
        }
        return null;
    }
}
