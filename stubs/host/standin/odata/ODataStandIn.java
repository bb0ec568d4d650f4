// Stand-in for the cloud service: HTTPS on this machine, the SOAP sign-in (accounts from the command line) and the OData service.
package standin.odata;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.odata4j.producer.resources.DefaultODataApplication;
import org.odata4j.producer.resources.DefaultODataProducerProvider;
import org.w3c.dom.Document;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

public class ODataStandIn {
    private static final String SERVICE_PATH = "/Services/FiberizerWebDataService.svc";
    private static final String AUTH_PATH = "/Services/Authentication.svc";
    /** Certificate for CN=localhost and 127.0.0.1; the app's JVM takes it as javax.net.ssl.trustStore. */
    private static final String KEYSTORE = "stubs/host/standin.p12";
    private static final String KEYSTORE_PASSWORD = "standin";
    private static final File METADATA = new File("stubs/host/standin/odata/metadata.xml");
    private static final String COOKIE_NAME = ".ASPXAUTH";
    private static final String AUTH_NAMESPACE = "http://asp.net/ApplicationServices/v200";

    private final Map<String, String> passwords;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Server server = new Server();

    /** Port 0 takes a free port; the samples folder holds sample*.sor traces for CreateSamples. */
    public ODataStandIn(int port, File dataFolder, File samplesFolder, Map<String, String> passwords) throws Exception {
        this.passwords = passwords;
        dataFolder.mkdirs();
        DefaultODataProducerProvider.setInstance(new StandInProducer(
                METADATA, dataFolder, samplesFolder));

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(KEYSTORE);
        ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
        ssl.setKeyStoreType("PKCS12");
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new AuthenticationServlet()), AUTH_PATH);
        DefaultResourceConfig odata = new DefaultResourceConfig(new DefaultODataApplication().getClasses());
        odata.getContainerRequestFilters().add(new ClientDialect());
        odata.getContainerResponseFilters().add(new ClientDialect());
        odata.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        context.addServlet(new ServletHolder(new ServletContainer(odata)), SERVICE_PATH + "/*");
        // odata4j's metadata writer needs a StAX writer that the JDK's is not; the file it reads is the document.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("application/xml;charset=utf-8");
                Files.copy(METADATA.toPath(), response.getOutputStream());
            }
        }), SERVICE_PATH + "/$metadata");
        context.addFilter(new FilterHolder(new CookieCheck()), SERVICE_PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * JSON links are written relative to the service root, as odata4j's consumer reads them (Atom
     * ones are already), and every answer says DataServiceVersion 2.0, the form odata4j writes
     * (its function results say 1.0).
     */
    private static class ClientDialect implements ContainerRequestFilter, ContainerResponseFilter {
        @Override
        public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
            response.getHttpHeaders().putSingle("DataServiceVersion", "2.0");
            return response;
        }

        @Override
        public ContainerRequest filter(ContainerRequest request) {
            String accept = request.getHeaderValue("Accept");
            if (accept != null && accept.contains("json"))
                request.setUris(URI.create(""), request.getBaseUri().relativize(request.getRequestUri()));
            return request;
        }
    }

    /** OData requests must carry the cookie of a signed-in account; its name picks the account's data. */
    private class CookieCheck implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String cookie = ((HttpServletRequest) request).getHeader("Cookie");
            // The whole Cookie header, less the cookie name and '=', is looked up as the session
            // id, so a header that also carries other cookies matches no session, whereas ASP.NET
            // reads each cookie by name. Sessions here last until Logout or a restart, not for a
            // forms-authentication timeout.
            String user = cookie == null ? null : sessions.get(cookie.replace(COOKIE_NAME + "=", "").trim());
            if (user == null) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            StandInProducer.USER.set(user);
            chain.doFilter(request, response);
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    /** SOAP 1.1 Login (a known login and password get a Set-Cookie, others none) and Logout. */
    private class AuthenticationServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Document envelope;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                envelope = factory.newDocumentBuilder().parse(request.getInputStream());
            } catch (Exception e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            // Any request without a Login element is treated as Logout here, whereas the ASP.NET
            // authentication service also answers IsLoggedIn and ValidateUser.
            boolean login = envelope.getElementsByTagNameNS(AUTH_NAMESPACE, "Login").getLength() == 1;
            String result = "";
            if (login) {
                String user = text(envelope, "username");
                String password = text(envelope, "password");
                boolean known = user != null && password != null && password.equals(passwords.get(user));
                if (known) {
                    String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    sessions.put(session, user);
                    // Login's isPersistent and customCredential parameters are ignored, so this
                    // cookie never carries an expiry. ASP.NET makes the cookie persistent when
                    // isPersistent is true.
                    response.addHeader("Set-Cookie", COOKIE_NAME + "=" + session + "; path=/; HttpOnly");
                }
                result = "<LoginResult>" + known + "</LoginResult>";
            } else if (request.getHeader("Cookie") != null) {
                // Logout only forgets the session and sends no Set-Cookie, while an ASP.NET
                // sign-out answers with an expired authentication cookie.
                sessions.remove(request.getHeader("Cookie").replace(COOKIE_NAME + "=", "").trim());
            }
            response.setContentType("text/xml; charset=utf-8");
            response.getWriter().write("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><"
                    + (login ? "Login" : "Logout") + "Response xmlns=\"" + AUTH_NAMESPACE + "\">" + result + "</"
                    + (login ? "Login" : "Logout") + "Response></s:Body></s:Envelope>");
        }

        private String text(Document envelope, String name) {
            return envelope.getElementsByTagNameNS("*", name).getLength() == 1
                    ? envelope.getElementsByTagNameNS("*", name).item(0).getTextContent() : null;
        }
    }

    /** Arguments: port, data folder, then login:password for each account. Samples come from src/main/res/raw. */
    public static void main(String[] args) throws Exception {
        Map<String, String> passwords = new HashMap<String, String>();
        for (int i = 2; i < args.length; i++)
            passwords.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        ODataStandIn standIn = new ODataStandIn(Integer.parseInt(args[0]), new File(args[1]), new File("src/main/res/raw"), passwords);
        System.out.println("OData stand-in on https://127.0.0.1:" + standIn.getPort());
    }
}
