package com.zalberio.midev.language.misql.function.miscellaneous;

import java.util.List;

/**
 * The login user and roles of the request that the current thread serves. The server in front
 * of the library sets them for each thread.
 */
public final class UserInfo {

    /** The one instance. */
    private static final UserInfo INSTANCE = new UserInfo();

    /** The login user of each thread. */
    private final ThreadLocal<String> m_loginUser = new ThreadLocal<String>();

    /** The login user roles of each thread. */
    private final ThreadLocal<List<String>> m_loginUserRoles = new ThreadLocal<List<String>>();

    /** Only the one instance is made. */
    private UserInfo() {
    }

    /**
     * @return the UserInfo.
     */
    public static UserInfo getInstance() {
        return INSTANCE;
    }

    /**
     * @return the login user of the current thread, or <code>null</code> when none is set.
     */
    public String getLoginUser() {
        return m_loginUser.get();
    }

    /**
     * Sets the login user of the current thread.
     *
     * @param loginUser the login user.
     */
    public void setLoginUser(final String loginUser) {
        m_loginUser.set(loginUser);
    }

    /**
     * @return the roles of the current thread's login user, or <code>null</code> when none are set.
     */
    public List<String> getLoginUserRoles() {
        return m_loginUserRoles.get();
    }

    /**
     * Sets the roles of the current thread's login user.
     *
     * @param loginUserRoles the role names.
     */
    public void setLoginUserRoles(final List<String> loginUserRoles) {
        m_loginUserRoles.set(loginUserRoles);
    }
}
