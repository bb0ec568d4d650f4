/*
 * Connects the filesystem layer to a remote OData backend. The constructor derives the service and
 * authentication URLs from one host URL and wires an authenticator, a cookie appender that the
 * request layer also holds, and a Provider for browsing. Logging in is a chain of AsyncTasks: a
 * login task gets an authentication cookie, then an after-login task asks the service to create
 * samples and to report its version. Login observers hear of success or failure only after that
 * chain ends. currLoginTask holds whichever task of the chain is pending, and a new login or a
 * logout is refused while it is set.
 */
package com.rentaria.filesystem.odata;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.rentaria.filesystem.AuthenticationFinalizer;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.NullAuthenticationFinalizer;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.TypesMapper;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.LoginPasswordStore;
import com.rentaria.utils.observer.Subscription;
import com.rentaria.utils.observer.WeakObservable;
import com.sun.jersey.api.client.ClientHandlerException;

import java.net.URI;
import java.net.URISyntaxException;

import org.core4j.Enumerable;
import org.odata4j.core.OObject;
import org.odata4j.core.OSimpleObject;
import org.odata4j.exceptions.ODataProducerException;

/*
 * Implementation of Service for OData services.
 * Service with scheme "com-rentaria-filesystem-odata" 
 * requires authentication and has a backend URL. 
 * 
 * OData service versioning:
 * major version - a service with a major version greater than the supported 
 * one is treated as incompatible and logging in fails.
 * minor version - a service with a minor version greater than the supported 
 * one is still used, but the login success is reported with 
 * WrongMinorVersion details.
 */

public class OData implements com.rentaria.filesystem.Service
{
    // fields
    
    private final static int SUPPORTED_ODATA_SERVICE_MAJOR_VERSION = 3;
    /**
     * A service minor version above this still logs in but reports WrongMinorVersion. A major
     * version above the major constant fails with WrongMajorVersion.
     */
    private final static int SUPPORTED_ODATA_SERVICE_MINOR_VERSION = 0;
    
    /**
     * Passed to AuthenticationCookieAppender in the constructor, whose cookie validity isConnected
     * depends on.
     */
    private final static int AUTHENTICATION_COOKIE_LIFETIME_HOURS = 2;
        
    /**
     * Holds the same string as Provider.SCHEME.
     */
    public final static String SCHEME = "com-rentaria-filesystem-odata";
    private final URI odataServiceUrl;
    private final Authenticator authenticator;
    /**
     * The same instance is handed to the ServiceRequestor; login replaces its cookie and logout
     * resets it.
     */
    private final AuthenticationCookieAppender authenticationCookieAppender;
    private final ServiceRequestor requestor;
    private final Provider provider;
    private final LoginPasswordStore loginPasswordStore;
    
    private WeakObservable<StateChangesObserver> weakStateChangesObservable =
            new WeakObservable<StateChangesObserver>();
    private WeakObservable<LogInProcessObserver> weakLogInProcessObservable =
            new WeakObservable<Service.LogInProcessObserver>();

    /**
     * Non-null while the login task or the after-login version check is pending;
     * replaceCurrLoginTask writes it under synchronized(this), and isAsyncLoginInProgress reads it
     * the same way.
     */
    private AsyncTask currLoginTask;
    /**
     * Set once authentication returns a cookie, and cleared when a new login starts or a login
     * fails; asyncLogOut leaves it as it is.
     */
    private String userName;
    
    
    // public methods
    
    /*
     * Constructor
     * @param[in] hostUrl URL with arbitrary address part of OData service. 
     * Should has following format: "http://host-name". Paths and queries are 
     * not allowed.
     * Port number can be specified in the following format: "http://host-name:port-number"
     * @param[in] odataServicePath - local path to the OData service.
     * @param[in] authenticationServicePath - local path to the authentication service.
     * @param[in] typesMapper - mapper of property types of the OData.
     * @param[in] loginPasswordStore - store for saved logins and passwords.
     * @param[in] debugMode - indicates debug mode.
     */
    public OData(TypesMapper typesMapper, String hostUrl, String odataServicePath, 
            String authenticationServicePath, 
            LoginPasswordStore loginPasswordStore,
            boolean debugMode) {
        URI odataAuthenticationUrl = null;
        try {
            // URI.create throws IllegalArgumentException itself on a malformed host URL, and that
            // exception is not caught here.
            URI hostUrlParsed = URI.create(hostUrl);
            odataServiceUrl = new URI(hostUrlParsed.getScheme(), null, 
                    hostUrlParsed.getHost(), hostUrlParsed.getPort(), 
                    odataServicePath, null, null);
            odataAuthenticationUrl = new URI(hostUrlParsed.getScheme(), null, 
                    hostUrlParsed.getHost(), hostUrlParsed.getPort(), 
                    authenticationServicePath, null, null);
        }
        catch(URISyntaxException ex) {
            // For example, a relative path such as "svc" after a host makes the URI constructor
            // throw URISyntaxException.
            throw new IllegalArgumentException("wrong services urls provided", ex);
        }
        authenticator = new Authenticator(odataAuthenticationUrl, debugMode);
        authenticationCookieAppender = new AuthenticationCookieAppender(
                AUTHENTICATION_COOKIE_LIFETIME_HOURS);
        
        requestor = new ServiceRequestor(odataServiceUrl.toString(), 
                authenticationCookieAppender, debugMode);
        provider = new Provider(requestor, typesMapper);
        ExceptionsUtils.throwIfArgumentIsNull(loginPasswordStore, "loginPasswordStore");
        this.loginPasswordStore = loginPasswordStore;
    }
    
    @Override
    public Subscription weakSubscribeToStateChanges(StateChangesObserver observer) {
        return weakStateChangesObservable.weakSubscribe(observer);
    }

    @Override
    public Subscription weakSubscribeToLogInProcessNotifications(LogInProcessObserver observer){
        return weakLogInProcessObservable.weakSubscribe(observer);
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    @Override
    public com.rentaria.filesystem.Provider getProvider() {
        return provider;
    }

    @Override
    public boolean isConnected() {
        // A pending login chain makes this false even after the cookie is stored, so during the
        // version check the service does not count as connected.
        return authenticationCookieAppender.isCookieValid() && 
                currLoginTask == null;
    }

    @Override
    public boolean isRemote() {
        return true;
    }
    
    @Override
    public URI getBackendURL() {
        try {
            return new URI(odataServiceUrl.getScheme(), null, 
                    odataServiceUrl.getHost(), odataServiceUrl.getPort(), 
                    null, null, null);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("wrong odataServiceUrl", ex);
        }
    }

    @Override
    public boolean isLoginRequired() {
        return true;
    }  
    
    // private methods

    private void updateAuthenticationCookie(AuthenticationCookie cookie) {
        authenticationCookieAppender.replaceCookie(cookie);
    }
    
    private void updateUserName(String userName) {
        this.userName = userName;
    }
    
    private void replaceCurrLoginTask(AsyncTask currLoginTask) {
        synchronized(this) {
            this.currLoginTask = currLoginTask;
        }
    }
    
    /**
     * Both converters expect an OSimpleObject that wraps a Boolean or a String; any other shape
     * raises ClassCastException.
     */
    private static Boolean oObjectToBoolean(OObject objectValue) {
        OSimpleObject simpleObjectValue = (OSimpleObject)objectValue;
        return (Boolean)simpleObjectValue.getValue();
    }
    
    private static String oObjectToString(OObject objectValue) {
        OSimpleObject simpleObjectValue = (OSimpleObject)objectValue;
        return (String)simpleObjectValue.getValue();
    }
    
    /**
     * Runs before each login starts and on each failure, so a failed login leaves no cookie, no
     * user name and no pending task, and isConnected returns false.
     */
    private void cleanLogInData() {
        updateUserName(null);
        updateAuthenticationCookie(null);
        replaceCurrLoginTask(null);
    }
    
    /**
     * Each observer gets logInFailure followed by logInFinished.
     */
    private void handleLoginFailure(final Service.LogInProcessObserver.FailureDetails failureDetails) {
        cleanLogInData();
        
        weakLogInProcessObservable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.LogInProcessObserver>() {
            @Override
            public void onIteration(Service.LogInProcessObserver observer) {
                observer.logInFailure(failureDetails);
                observer.logInFinished();
            }
        });
    }
    
    
    /**
     * Called from the login task's onPostExecute once the cookie is stored. The background step
     * calls CreateSamples and then GetVersion, and onPostExecute accepts or rejects the login from
     * the version alone.
     */
    private void performAsyncAfterLoginActions() {
        // create examples
        // get version and compatibility
        
        AsyncTask<Void, Void, Pair<Boolean, Pair<Integer,Integer> > > afterLoginTask = 
                new AsyncTask<Void, Void, Pair<Boolean, Pair<Integer, Integer>>>() {
            
            private boolean createExamples() {
                boolean result = false;
                try {
                    Enumerable<OObject> createExamplesRetrieved = 
                            requestor.callFunction("CreateSamples").execute();
                    // The result is true only when the function returns exactly one value and that
                    // value is true; client or producer errors leave it false.
                    result = createExamplesRetrieved.count() == 1 ?
                            oObjectToBoolean(createExamplesRetrieved.first()) : false;
                } catch (ClientHandlerException ex) {
                    // do nothing
                } catch (ODataProducerException ex) {
                    // do nothing
                }
                return result;
            }
            
            private Pair<Integer,Integer> parseVersionString(String versionString) {
                // Splits on a literal dot: "3.1" gives (3, 1), while "3" or "3.1.2" throws. A
                // non-numeric part throws NumberFormatException, which is an
                // IllegalArgumentException, so retrieveODataServiceVersion catches it.
                String[] components = versionString.split("\\.");
                if (components.length != 2) {
                    throw new IllegalArgumentException("wrong version string");
                }
                int major = Integer.parseInt(components[0]);
                int minor = Integer.parseInt(components[1]);
                return Pair.create(major, minor);
            }
            
            private Pair<Integer,Integer> retrieveODataServiceVersion() {
                // A pair of nulls means the version is unknown: the call failed, did not return
                // exactly one value, or returned a malformed version string.
                Pair<Integer,Integer> result = Pair.create(null, null);
                try {
                    Enumerable<OObject> getVersionRetrieved = 
                            requestor.callFunction("GetVersion").execute();
                    if (getVersionRetrieved.count() == 1) {
                        result = parseVersionString(oObjectToString(getVersionRetrieved.first()));
                    }
                } catch (ClientHandlerException ex) {
                    // do nothing
                } catch (ODataProducerException ex) {
                    // do nothing
                } catch (IllegalArgumentException ex) {
                    // do nothing
                }
                return result;
            }
            
            @Override
            protected Pair<Boolean,Pair<Integer,Integer> > doInBackground(Void... params) {
                return Pair.create(createExamples(), retrieveODataServiceVersion());
            }
            
            boolean isCompatibleMajorVersion(Integer major) {
                // Any major version up to the supported one passes, so 2 is accepted and 4 fails.
                return major <= SUPPORTED_ODATA_SERVICE_MAJOR_VERSION;
            }

            @Override
            protected void onPostExecute(final Pair<Boolean,Pair<Integer,Integer> > result) {
                // A null major means the version is unknown, and the login then fails with
                // WrongMajorVersion. When major is set, minor is set too, because both come from
                // one parse.
                Integer major = result.second.first;
                final Integer minor = result.second.second;
                
                if (major != null && isCompatibleMajorVersion(major)) {
                    // The task is cleared before observers are told, so isAsyncLoginInProgress is
                    // false and isConnected can be true inside logInSuccess.
                    replaceCurrLoginTask(null);
                    weakLogInProcessObservable.forEachObserver(
                            new WeakObservable.ForEachCallback<LogInProcessObserver>() {
                        @Override
                        public void onIteration(Service.LogInProcessObserver observer) {
                            // Minor is compared without regard to major: "3.2" gives
                            // WrongMinorVersion, while "3.0" and "2.5" give NoDetails.
                            Service.LogInProcessObserver.SuccessDetails successDetails = 
                                    minor > SUPPORTED_ODATA_SERVICE_MINOR_VERSION ?
                                        Service.LogInProcessObserver.SuccessDetails.WrongMinorVersion :
                                        Service.LogInProcessObserver.SuccessDetails.NoDetails;
                            observer.logInSuccess(successDetails);
                            observer.logInFinished();
                        }
                    });  
                    // State observers get loggedIn only after every login observer has received
                    // logInFinished.
                    notifyAboutLoggingIn();
                }
                else {
                    // Authentication had succeeded, but handleLoginFailure still clears the stored
                    // cookie and user name.
                    handleLoginFailure(Service.LogInProcessObserver.FailureDetails.WrongMajorVersion);
                }
            }
        };
        
        // Executed from the login task's onPostExecute while currLoginTask still holds that
        // task. Replacing it afterwards keeps a login in progress until the version check ends.
        afterLoginTask.execute();
        replaceCurrLoginTask(afterLoginTask);
    }
     
    private void performAsyncLogIn(final Pair<String, String> credentials) {
        AsyncTask<Void, Void, AuthenticationCookie> loginTask = new AsyncTask<Void, Void, AuthenticationCookie>() {
            
            @Override
            protected void onPreExecute() {                 
                // clean previous user logging in data
                cleanLogInData();
                
                weakLogInProcessObservable.forEachObserver(
                        new WeakObservable.ForEachCallback<LogInProcessObserver>() {
                    @Override
                    public void onIteration(Service.LogInProcessObserver observer) {
                        observer.logInStarted();
                    }
                });                                               
            }
            
            @Override
            protected AuthenticationCookie doInBackground(Void... params) {
                AuthenticationCookie cookie;
                try {
                    // A thrown FilesystemException becomes a null cookie, which onPostExecute
                    // reports as a failure with NoDetails.
                    cookie = authenticator.login(credentials.first, credentials.second);
                } catch (com.rentaria.filesystem.FilesystemException ex) {
                    cookie = null;
                }
                return cookie;
            }
            
            @Override
            protected void onPostExecute(AuthenticationCookie result) {
                if (result == null) {
                    handleLoginFailure(LogInProcessObserver.FailureDetails.NoDetails);
                }
                else {
                    // The cookie is stored before the version check starts, so the check's calls
                    // go through a requestor whose appender already holds the new cookie.
                    updateUserName(credentials.first);
                    updateAuthenticationCookie(result);
                    performAsyncAfterLoginActions();
                }
            }
        };
        
        // onPreExecute runs inside execute() and clears the current task, so the task is stored afterwards
        loginTask.execute();
        replaceCurrLoginTask(loginTask);
    }
    
    @Override
    public AuthenticationFinalizer asyncLogIn(Pair<String, String> credentials, Context context) {
        // The check covers the whole chain, including the version check, so a second call before
        // it ends throws.
        if (isAsyncLoginInProgress()) {
            throw new IllegalStateException("several async logins at the same tame isn't supported");
        }
        performAsyncLogIn(credentials);
        return new NullAuthenticationFinalizer();
    }

    private void notifyAboutLoggingIn() {
        weakStateChangesObservable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.StateChangesObserver>() {
            @Override
            public void onIteration(Service.StateChangesObserver observer) {
                observer.loggedIn();
            }
        });
    }
    
    private void notifyAboutLoggingOut() {
        weakStateChangesObservable.forEachObserver(
                new WeakObservable.ForEachCallback<Service.StateChangesObserver>() {
            @Override
            public void onIteration(Service.StateChangesObserver observer) {
                observer.loggedOut();
            }
        });
    }
    
    /**
     * The logout request runs in the background, and onPostExecute sends loggedOut to state
     * observers whether or not it returned an exception.
     */
    private void performAsyncLogout(final AuthenticationCookie cookie) {
        // don't block on request performing!
        AsyncTask<Void, Void, com.rentaria.filesystem.FilesystemException> logoutTask = new AsyncTask<Void, Void, com.rentaria.filesystem.FilesystemException>() {
            @Override
            protected com.rentaria.filesystem.FilesystemException doInBackground(Void... params) {
                com.rentaria.filesystem.FilesystemException result;
                try {
                    authenticator.logout(cookie);
                    result = null;
                } catch (com.rentaria.filesystem.FilesystemException ex) {
                    result = ex;
                }
                return result;
            }

            @Override
            protected void onPostExecute(com.rentaria.filesystem.FilesystemException result) {
                notifyAboutLoggingOut();
            }
        };
        logoutTask.execute();
    }
    
    @Override
    public void asyncLogOut() {        
        // Refused while a login or version check is pending, before the cookie is touched.
        if (isAsyncLoginInProgress()) {
            throw new IllegalStateException("async logout can't be performed at the same time as async login");
        }
        // The cookie is reset locally before the server request, so isConnected turns false at
        // once; the old cookie goes to the background task.
        AuthenticationCookie cookie = authenticationCookieAppender.resetCookie();
        performAsyncLogout(cookie);
    }

    @Override
    public boolean isAutoLogInPossible() {
        return !loginPasswordStore.isEmpty();
    }

    @Override
    public void asyncAutoLogIn() {
        if (!isAutoLogInPossible()) {
            throw new IllegalStateException("asyncAutoLogIn can't be when isAutoLoginPossible returns false");
        }
        if (isAsyncLoginInProgress()) {
            throw new IllegalStateException("several async logins at the same tame isn't supported");
        }
        // A null from retrieve is refused even though isAutoLogInPossible reported a non-empty
        // store.
        Pair<String, String> credentials = loginPasswordStore.retrieve();
        if (credentials == null) {
            throw new IllegalStateException("credentials should be not null for asyncAutoLogin performing");
        }
        performAsyncLogIn(credentials);
    }

    @Override
    public boolean isAsyncLoginInProgress() {
        synchronized(this) {
            return currLoginTask != null;
        }
    }

    @Override
    public void requestUserName(UserNameRequestCallback callback) {
        // The callback runs synchronously with the current value, which is null before any
        // successful authentication.
        callback.userNameReceived(userName);
    }

    @Override
    public void prolongAuthentication() {
        throw new IllegalStateException("implement it!");
    }
}
