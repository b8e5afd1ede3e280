/*
 * Stand-in for the app's SOAP web service and its upload and image servers, which can't be had
 * here. A small HTTP server (com.sun.net.httpserver) on 127.0.0.1 that implements the wire contract:
 * the 24 SOAP methods and LoginWithFacebook at POST /Service.asmx,
 * the multipart uploads POST /RecipeImageUpload.aspx, /ProfilePictureUpload.aspx and
 * /RecipeUpload.aspx, and the images the app loads: /img/<variant>/<mediaId>/<mediaId>{i|t}.jpg,
 * /userimages/<file>, /appKategorieBilder/... and /rd/... (uploaded bytes, else a generated
 * one-colour PNG), and the web pages of the seed's page rows (privacy, terms, FAQ). Every reply is
 * computed from the data (StandInData, seeded from seed.txt) and the request; writes change that
 * data, in memory, until the next start.
 * Start: main([port]) or start(port) / stop() from a test in the same JVM.
 */
package de.jaldezo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Routes each request by verb and path. A POST to /Service.asmx is read as a SOAP envelope: the
 * first element in its Body names the method, and that element's children become parameters, which
 * call handles while holding the data's lock. Other POSTs to .aspx paths go to the multipart
 * upload handlers. GET and HEAD serve the page row whose Path matches, or else an image. A Fault
 * becomes a SOAP fault with status 500, and any other exception becomes a plain-text 500. The
 * static start, stop and field share one server, executor and data set, so field needs a prior
 * start.
 */
public final class ServiceStandIn implements HttpHandler {

    public static final int DEFAULT_PORT = 18080;

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static StandInData sData;

    private final StandInData data;

    private ServiceStandIn(StandInData data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("service stand-in on http://127.0.0.1:" + port);
    }

    /**
     * Starts the service on 127.0.0.1:port with fresh seed data (a running one is stopped first);
     * while another process holds the port, it waits for it up to two minutes.
     */
    public static synchronized void start(int port) throws IOException {
        stop();
        InputStream in = ServiceStandIn.class.getResourceAsStream("seed.txt");
        if (in == null) {
            in = new FileInputStream("stubs/de/jaldezo/standin/seed.txt");
        }
        StandInData data = StandInData.load(in);
        HttpServer server = null;
        // several test JVMs on one machine take turns at the fixed port: wait up to two minutes
        for (long end = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        server.createContext("/", new ServiceStandIn(data));
        sExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "service-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(sExecutor);
        server.start();
        sServer = server;
        sData = data;
    }

    /** For tests: a field of the row of table whose keyField has keyValue, or null. */
    public static String field(String table, String keyField, String keyValue, String field) {
        synchronized (sData) {
            Map<String, String> row = sData.find(table, keyField, keyValue);
            return row == null ? null : row.get(field);
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdownNow();
            sServer = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().toString().replaceAll("[?#].*$", "").replaceAll("/{2,}", "/");
            String verb = ex.getRequestMethod();
            if (verb.equals("POST") && path.equalsIgnoreCase("/Service.asmx")) {
                soap(ex);
            } else if (verb.equals("POST") && path.toLowerCase(Locale.ROOT).endsWith(".aspx")) {
                upload(ex, path);
            } else if (verb.equals("GET") || verb.equals("HEAD")) {
                Map<String, String> page;
                synchronized (data) {
                    page = data.find("page", "Path", path);
                }
                if (page != null) {
                    page(ex, page);
                } else {
                    image(ex, path);
                }
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    /** The user named by the headers ucUser/ucToken, or null (anonymous or wrong token). */
    private Map<String, String> user(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("ucUser");
        String token = ex.getRequestHeaders().getFirst("ucToken");
        Map<String, String> u = data.find("user", "UserID", id);
        return u != null && token != null && token.equals(u.get("Token")) ? u : null;
    }

    // ------------------------------------------------------------------------------------------
    // SOAP

    private static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private void soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(ex.getRequestBody());
        Element call = firstElement(firstElement(doc.getDocumentElement(), "Body"), null);
        String method = call.getLocalName();
        Map<String, String> p = new HashMap<String, String>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && !p.containsKey(n.getLocalName())) {
                boolean nil = "true".equals(((Element) n).getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
                p.put(n.getLocalName(), nil ? null : n.getTextContent());
            }
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";
        try {
            String result;
            synchronized (data) {
                result = call(method, p, user(ex), base(ex));
            }
            envelope += "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + result
                    + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
            reply(ex, 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
        } catch (Fault f) {
            envelope += "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
            reply(ex, 500, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The rows of a DataSet reply, each with diffgr:id, msdata:rowOrder and diffgr:hasChanges. */
    private static final class DataSet {
        private final StringBuilder rows = new StringBuilder();
        private final Map<String, Integer> counts = new HashMap<String, Integer>();
        private int size;

        /** fields: name, value, name, value, ...; empty values are left out, as a DataSet does. */
        DataSet add(String rowName, String... fields) {
            int n = counts.merge(rowName, 1, Integer::sum);
            rows.append('<').append(rowName).append(" diffgr:id=\"").append(rowName).append(n)
                    .append("\" msdata:rowOrder=\"").append(n - 1).append("\" diffgr:hasChanges=\"inserted\">");
            for (int i = 0; i < fields.length; i += 2) {
                if (fields[i + 1] != null && fields[i + 1].length() > 0) {
                    rows.append('<').append(fields[i]).append('>').append(esc(fields[i + 1])).append("</").append(fields[i]).append('>');
                }
            }
            rows.append("</").append(rowName).append('>');
            size++;
            return this;
        }

        /** The diffgram; without rows it holds no NewDataSet unless keepEmpty. */
        String xml(boolean keepEmpty) {
            return "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
                    + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">"
                    + (size > 0 || keepEmpty ? "<NewDataSet xmlns=\"\">" + rows + "</NewDataSet>" : "")
                    + "</diffgr:diffgram>";
        }
    }

    private static final String SUCCESS = "<Success>true</Success>";

    /** "No value": absent, nil, "", "0" or "null" give null. */
    private static String opt(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null || v.trim().length() == 0 || v.trim().equals("0") || v.trim().equals("null") ? null : v.trim();
    }

    private static int intParam(Map<String, String> p, String name, int def) throws Fault {
        String v = opt(p, name);
        try {
            return v == null ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fault(name + " ist keine Zahl: " + v);
        }
    }

    private static long reqId(Map<String, String> p, String name) throws Fault {
        try {
            return Long.parseLong(p.get(name) == null ? "" : p.get(name).trim());
        } catch (NumberFormatException e) {
            throw new Fault(name + " fehlt oder ist keine Zahl");
        }
    }

    private static Map<String, String> requireUser(Map<String, String> user) throws Fault {
        if (user == null) {
            throw new Fault("nicht angemeldet");
        }
        return user;
    }

    private String call(String method, Map<String, String> p, Map<String, String> user, String base) throws Fault {
        String uid = user == null ? null : user.get("UserID");
        switch (method) {
            case "LoadAppFilterData": return loadAppFilterData();
            case "LoadAppAdminData": {
                DataSet ds = new DataSet();
                for (Map<String, String> r : data.table("blacklist")) {
                    ds.add("AppAdmin", "RecipeID", get(r, "RecipeID", "0"), "ImageID", get(r, "ImageID", "0"),
                            "ResetDate", r.containsKey("Time") ? date(r, false) : "", "ResetComment", r.get("ResetComment"),
                            "ResetAll", get(r, "ResetAll", "false"), "UpdateItem", get(r, "UpdateItem", "false"));
                }
                return ds.xml(false);
            }
            case "LoadAppUpdateData": {
                DataSet ds = new DataSet();
                for (Map<String, String> r : data.table("update")) {
                    ds.add("AppUpdate", "VersionID", r.get("VersionID"), "AlertTxt", r.get("AlertTxt"));
                }
                return ds.xml(false);
            }
            case "LoadActiveRdMessagesAndroid": {
                DataSet ds = new DataSet();
                long now = System.currentTimeMillis();
                for (Map<String, String> r : data.table("message")) {
                    long from = Long.parseLong(r.get("Time")), until = Long.parseLong(r.get("ValidUntil"));
                    if (from <= now && now <= until && "1".equals(r.get("isPublished"))) {
                        ds.add("RdMessage", "Id", r.get("Id"), "Name", r.get("Name"), "Created", date(r, true),
                                "isPublished", "1", "ValidFrom", date(r, false), "ValidUntil", date(until, false),
                                "Start_Message_ContentBlock_Id", r.get("Start_Message_ContentBlock_Id"));
                    }
                }
                return ds.xml(false);
            }
            case "LoadRgMessage": {
                DataSet ds = new DataSet();
                // two rows per block: the client keeps rows/2 blocks and merges rows by Id
                for (Map<String, String> b : data.all("block", "MessageId", "" + reqId(p, "messageId"))) {
                    ds.add("RgMessageBlock", "Id", b.get("Id"), "Block_Type_CODE", b.get("Block_Type_CODE"),
                            "Order_Id", b.get("Order_Id"), "Text", b.get("Text"),
                            "imageURL", b.containsKey("imageURL") ? base + b.get("imageURL") : null,
                            "linkText", b.get("linkText"), "linkURL", b.get("linkURL"));
                    ds.add("RgMessageBlock", "Id", b.get("Id"), "width", b.get("width"), "height", b.get("height"));
                }
                return ds.xml(false);
            }
            case "SearchForRecipesV1": return search(p);
            case "LoadRecipeListByUserID": {
                requireUser(user);
                List<Map<String, String>> own = new ArrayList<Map<String, String>>(data.all("recipe", "UserID", uid));
                Collections.reverse(own);
                int size = intParam(p, "pageSize", 10), index = intParam(p, "pageIndex", 0);
                DataSet ds = new DataSet();
                for (int i = index * size; i < Math.min(own.size(), (index + 1) * size); i++) {
                    ds.add("Recipe", cat(listFields(own.get(i), uid), "Enabled", get(own.get(i), "Enabled", "true")));
                }
                ds.add("ResultInfo", "CompleteResultCount", "" + own.size());
                return ds.xml(true);
            }
            case "LoadRandomRecipeArchiveLastMonth": {
                List<Map<String, String>> days = new ArrayList<Map<String, String>>();
                for (Map<String, String> d : data.table("daily")) {
                    if (time(d) > System.currentTimeMillis() - 31 * StandInData.DAY && data.find("recipe", "RecipeID", d.get("RecipeID")) != null) {
                        days.add(d);
                    }
                }
                days.sort(Comparator.comparingLong(ServiceStandIn::time).reversed());
                DataSet ds = new DataSet();
                for (Map<String, String> d : days) {
                    Map<String, String> r = data.find("recipe", "RecipeID", d.get("RecipeID"));
                    ds.add("RandomRecipe", "RecipeID", r.get("RecipeID"), "ArchiveDate", date(d, false),
                            "Name", r.get("Name"), "Media_ID", firstImage(r.get("RecipeID"), null));
                }
                ds.add("ResultInfo", "CompleteResultCount", "" + days.size());
                return ds.xml(true);
            }
            case "LoadRecipeOnlyRead":
                return new DataSet().add("RecipeCoreData", coreFields(recipe(p, "recipeid", uid), base)).xml(true);
            case "LoadRecipePlus": return loadRecipePlus(recipe(p, "recipeid", uid), uid, base);
            case "LoadRecipeSteps": {
                DataSet ds = new DataSet();
                for (Map<String, String> s : sorted(data.all("step", "RecipeID", recipe(p, "recipeid", uid).get("RecipeID")), "OrderID")) {
                    ds.add("RecipeStep", "ID", s.get("ID"), "RecipeID", s.get("RecipeID"), "Preparation", s.get("Preparation"),
                            "MediaID", get(s, "MediaID", "0"), "OrderID", s.get("OrderID"), "isApproved", get(s, "isApproved", "1"));
                }
                return ds.xml(false);
            }
            case "LoadRecipeIngredientsForEdit": {
                DataSet ds = new DataSet();
                for (Map<String, String> i : sorted(data.all("ingredient", "RecipeID", recipe(p, "recipeid", uid).get("RecipeID")), "OrderID")) {
                    ds.add("RecipeIngredient", "ID", i.get("ID"), "RecipeID", i.get("RecipeID"), "Portion", i.get("Portion"),
                            "UnitID", get(i, "UnitID", "0"), "Ingredient", i.get("Ingredient"), "AltIngredientID", get(i, "AltIngredientID", "0"));
                }
                return ds.xml(false);
            }
            case "LoadRecipeImagesFromMediaStorage": {
                DataSet ds = new DataSet();
                for (Map<String, String> m : media("image", "" + reqId(p, "recipeID"), uid)) {
                    ds.add("RecipeImage", mediaFields(m, base));
                }
                return ds.xml(false);
            }
            case "LoadRecipeVideosFromMediaStorage": {
                DataSet ds = new DataSet();
                for (Map<String, String> m : media("video", "" + reqId(p, "recipeID"), uid)) {
                    ds.add("RecipeVideo", mediaFields(m, base));
                }
                return ds.xml(false);
            }
            case "LoadFirstImageOfRecipe":
                return new DataSet().add("FirstImageOfRecipe", "Media_ID", firstImage("" + reqId(p, "recipeId"), null)).xml(true);
            case "LoadIngredientList": {
                String prefix = p.get("prefixText") == null ? "" : p.get("prefixText").trim().toLowerCase(Locale.GERMAN);
                TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                for (Map<String, String> r : data.table("ingredientnames")) {
                    Collections.addAll(names, r.get("names").split(","));
                }
                for (Map<String, String> i : data.table("ingredient")) {
                    names.add(i.get("Ingredient"));
                }
                DataSet ds = new DataSet();
                int count = intParam(p, "count", 20);
                for (String n : names) {
                    if (ds.size < count && prefix.length() > 0 && n.trim().toLowerCase(Locale.GERMAN).startsWith(prefix)) {
                        ds.add("Ingredient", "name", n.trim());
                    }
                }
                return ds.xml(false);
            }
            case "LoadUnitList": {
                DataSet ds = new DataSet();
                for (Map<String, String> u : sorted(data.table("unit"), "OrderID")) {
                    ds.add("IngredientUnit", "UnitID", u.get("UnitID"), "Unit", u.get("Unit"), "Description", u.get("Description"),
                            "GroupID", u.get("GroupID"), "GroupName", u.get("GroupName"), "OrderID", u.get("OrderID"));
                }
                return ds.xml(false);
            }
            case "LoadRecipeCommentList": {
                List<Map<String, String>> comments = new ArrayList<Map<String, String>>(data.all("comment", "RecipeID", "" + reqId(p, "recipeID")));
                comments.sort(Comparator.comparingLong(ServiceStandIn::time).reversed());
                DataSet ds = new DataSet();
                for (Map<String, String> c : comments) {
                    Map<String, String> author = data.find("user", "UserID", c.get("UserID"));
                    String image = get(author, "Image", "");
                    ds.add("RecipeComment", "CommentID", c.get("CommentID"), "Comment", c.get("Comment"), "CommentDate", date(c, false),
                            "UserID", get(c, "UserID", "0"), "nick", get(author, "Nick", ""), "Image", image,
                            "ImageVerified", image.length() > 0 ? "true" : "");
                }
                return ds.xml(false);
            }
            case "CreateRecipeComment":
            case "CreateRecipeCommentAsUser": {
                if (method.equals("CreateRecipeCommentAsUser")) {
                    requireUser(user);
                }
                Map<String, String> r = recipe(p, "recipeID", uid);
                String text = p.get("comment");
                if (text == null || text.length() == 0) {
                    throw new Fault("kein Kommentar");
                }
                Map<String, String> c = new LinkedHashMap<String, String>();
                c.put("CommentID", "" + data.nextId(1, "comment", "CommentID"));
                c.put("RecipeID", r.get("RecipeID"));
                c.put("Comment", text);
                c.put("UserID", method.equals("CreateRecipeComment") ? "0" : uid);
                c.put("Time", "" + System.currentTimeMillis());
                data.table("comment").add(c);
                return SUCCESS;
            }
            case "CreateRecipeCommentReporting": {
                Map<String, String> c = data.find("comment", "CommentID", "" + reqId(p, "commentID"));
                if (c == null) {
                    throw new Fault("Kommentar unbekannt");
                }
                c.put("Reports", "" + (Integer.parseInt(get(c, "Reports", "0")) + 1));
                return SUCCESS;
            }
            case "DeleteRecipeImage": {
                requireUser(user);
                Map<String, String> m = data.find("image", "Media_ID", "" + reqId(p, "mediaID"));
                if (m == null || "true".equals(m.get("Deleted")) || !uid.equals(m.get("User_ID"))) {
                    throw new Fault("Bild nicht gefunden");
                }
                m.put("Deleted", "true");
                // other devices drop their copy through the blacklist (LoadAppAdminData)
                Map<String, String> b = new LinkedHashMap<String, String>();
                b.put("RecipeID", m.get("RecipeID"));
                b.put("ImageID", m.get("Media_ID"));
                data.table("blacklist").add(b);
                return SUCCESS;
            }
            case "LoadActivePaymentPackages": {
                DataSet ds = new DataSet();
                for (Map<String, String> k : sorted(data.table("package"), "OrderID")) {
                    ds.add("PaymentPackage", "PackageID", k.get("PackageID"), "PackageName", k.get("PackageName"),
                            "PackageURL2Buy", k.get("PackageURL2Buy"), "PackageURL", k.get("PackageURL"),
                            "CountryID", get(k, "CountryID", "0"), "BrandingID", get(k, "BrandingID", "0"), "SeasonID", get(k, "SeasonID", "0"),
                            "PackageSKU", k.get("PackageSKU"), "PackagePrice", k.get("PackagePrice"),
                            "CreationDate", k.containsKey("Time") ? date(k, false) : "", "GerichtID", get(k, "GerichtID", "0"),
                            "OrderID", k.get("OrderID"), "Enabled", get(k, "Enabled", "true"), "PackageDescription", k.get("PackageDescription"));
                }
                return ds.xml(false);
            }
            case "SyncCollections": return syncCollections(p.get("tableContent"), requireUser(user).get("UserID"));
            case "LoginWithFacebook": return login(p);
            default:
                throw new Fault("unbekannte Methode " + method);
        }
    }

    private String loadAppFilterData() {
        Map<String, String> f = data.table("filter").isEmpty() ? new HashMap<String, String>() : data.table("filter").get(0);
        // the recipe of the day is the newest entry of the archive
        Map<String, String> today = null;
        for (Map<String, String> d : data.table("daily")) {
            if (time(d) <= System.currentTimeMillis() && (today == null || time(d) > time(today))) {
                today = d;
            }
        }
        Map<String, String> r = today == null ? null : data.find("recipe", "RecipeID", today.get("RecipeID"));
        return new DataSet().add("AppFilter", "FilterName", f.get("FilterName"), "FilterImgUrl", f.get("FilterImgUrl"),
                "FilterGerichtID", f.get("FilterGerichtID"), "FilterSeasonID", f.get("FilterSeasonID"),
                "FilterBrandingID", f.get("FilterBrandingID"),
                "DailyRecipeName", r == null ? null : r.get("Name"),
                "DailyRecipeMedia_ID", r == null ? null : firstImage(r.get("RecipeID"), null),
                "DailyRecipeID", r == null ? null : r.get("RecipeID"),
                "TeaserTextNew", f.get("TeaserTextNew"), "TeaserText", f.get("TeaserText"),
                "TeaserImgUrlNew", f.get("TeaserImgUrlNew"), "TeaserImgUrl", f.get("TeaserImgUrl"),
                "TeaserUrl", f.get("TeaserUrl")).xml(true);
    }

    private String search(Map<String, String> p) throws Fault {
        String keyword = opt(p, "keyword");
        String[] words = keyword == null ? new String[0] : keyword.toLowerCase(Locale.GERMAN).split("\\s+");
        String uploader = opt(p, "uploaderID");
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : data.table("recipe")) {
            if (!isPublic(r)
                    || !matches(r, "GerichtID", opt(p, "gerichtID")) || !matches(r, "SeasonID", opt(p, "seasonID"))
                    || !matches(r, "CountryID", opt(p, "countryID")) || !matches(r, "BrandingID", opt(p, "brandingID"))
                    || !matches(r, "MainIngredientID", opt(p, "mainingredientID"))) {
                continue;
            }
            StringBuilder text = new StringBuilder(r.get("Name"));
            for (Map<String, String> i : data.all("ingredient", "RecipeID", r.get("RecipeID"))) {
                text.append(' ').append(i.get("Ingredient"));
            }
            boolean all = true;
            for (String w : words) {
                all &= text.toString().toLowerCase(Locale.GERMAN).contains(w);
            }
            if (!all) {
                continue;
            }
            if (uploader != null) {
                boolean uploaded = false;
                for (Map<String, String> m : data.all("image", "RecipeID", r.get("RecipeID"))) {
                    uploaded |= uploader.equals(m.get("User_ID")) && !"true".equals(m.get("Deleted"));
                }
                if (!uploaded) {
                    continue;
                }
            }
            hits.add(r);
        }
        hits.sort(Comparator.comparingDouble((Map<String, String> r) -> Double.parseDouble(get(r, "AverageRating", "0"))).reversed());
        int size = intParam(p, "pageSize", 10), index = intParam(p, "pageIndex", 0);
        DataSet ds = new DataSet().add("SearchInfo", "CompleteResultCount", "" + hits.size());
        for (int i = index * size; i < Math.min(hits.size(), (index + 1) * size); i++) {
            ds.add("Recipe", listFields(hits.get(i), null));
        }
        return ds.xml(true);
    }

    private static boolean matches(Map<String, String> r, String field, String wanted) {
        return wanted == null || wanted.equals(get(r, field, "0"));
    }

    private static boolean isPublic(Map<String, String> r) {
        return get(r, "Enabled", "true").equals("true") && get(r, "Approved", "1").equals("1");
    }

    /** The recipe the id parameter names, if the caller may see it (public or their own); else a Fault. */
    private Map<String, String> recipe(Map<String, String> p, String param, String uid) throws Fault {
        Map<String, String> r = data.find("recipe", "RecipeID", "" + reqId(p, param));
        if (r == null || !(isPublic(r) || (uid != null && uid.equals(r.get("UserID"))))) {
            throw new Fault("Rezept " + p.get(param) + " nicht gefunden");
        }
        return r;
    }

    /** Approved, not deleted images (or videos) of a recipe, plus the caller's own, by Sort. */
    private List<Map<String, String>> media(String table, String recipeId, String uid) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : data.all(table, "RecipeID", recipeId)) {
            if (!"true".equals(m.get("Deleted")) && ("1".equals(get(m, "isApproved", "0")) || (uid != null && uid.equals(m.get("User_ID"))))) {
                out.add(m);
            }
        }
        return sorted(out, "Sort");
    }

    private String firstImage(String recipeId, String uid) {
        List<Map<String, String>> images = media("image", recipeId, uid);
        return images.isEmpty() ? null : images.get(0).get("Media_ID");
    }

    private String[] mediaFields(Map<String, String> m, String base) {
        return new String[]{"Media_ID", m.get("Media_ID"),
                "MediaServiceFileName", m.containsKey("MediaServiceFileName") ? base + m.get("MediaServiceFileName") : null,
                "UploadDateTime", date(m, false), "User_ID", m.get("User_ID"),
                "Nick", get(data.find("user", "UserID", m.get("User_ID")), "Nick", ""), "Description", m.get("Description"),
                "Sort", m.get("Sort"), "isPreparation", get(m, "isPreparation", "false"), "isApproved", get(m, "isApproved", "0")};
    }

    /** A recipe list row; its picture is the first one uid may see. */
    private String[] listFields(Map<String, String> r, String uid) {
        return new String[]{"RecipeID", r.get("RecipeID"), "Name", r.get("Name"), "Servings", get(r, "Servings", "4"),
                "PreparationTime", get(r, "PreparationTime", "30"), "AverageRating", get(r, "AverageRating", "0"),
                "Media_ID", firstImage(r.get("RecipeID"), uid), "Severity", get(r, "Severity", "1"),
                "AllowChangeServings", get(r, "AllowChangeServings", "true"), "UserID", r.get("UserID"),
                "CommentCount", "" + data.all("comment", "RecipeID", r.get("RecipeID")).size(),
                "MainIngredientID", get(r, "MainIngredientID", "0"), "SeasonID", get(r, "SeasonID", "0"),
                "GerichtID", get(r, "GerichtID", "0")};
    }

    private String[] coreFields(Map<String, String> r, String base) {
        String id = r.get("RecipeID");
        StringBuilder ingredients = new StringBuilder();
        for (Map<String, String> i : sorted(data.all("ingredient", "RecipeID", id), "OrderID")) {
            String unit = get(data.find("unit", "UnitID", i.get("UnitID")), "Unit", "");
            ingredients.append(ingredients.length() > 0 ? "<br>" : "")
                    .append((get(i, "Portion", "") + " " + unit + " " + i.get("Ingredient")).trim().replaceAll(" +", " "));
        }
        StringBuilder preparation = new StringBuilder();
        for (Map<String, String> s : sorted(data.all("step", "RecipeID", id), "OrderID")) {
            preparation.append(preparation.length() > 0 ? "<br>" : "").append(s.get("Preparation"));
        }
        return new String[]{"RecipeID", id, "Name", r.get("Name"), "Ingredients", ingredients.toString(),
                "Preparation", preparation.toString(), "Remark", r.get("Remark"), "Servings", get(r, "Servings", "4"),
                "PreparationTime", get(r, "PreparationTime", "30"), "AverageRating", get(r, "AverageRating", "0"),
                "Media_ID", firstImage(id, null), "Severity", get(r, "Severity", "1"),
                "Url", base + "/recipes/recipe." + id + ".html", "AllowChangeServings", get(r, "AllowChangeServings", "true"),
                "Nick", get(data.find("user", "UserID", r.get("UserID")), "Nick", ""), "UserID", r.get("UserID"),
                "Fat", get(r, "Fat", "0"), "Carbohydrates", get(r, "Carbohydrates", "0"), "Protein", get(r, "Protein", "0"),
                "Calories", get(r, "Calories", "0"), "CommentCount", "" + data.all("comment", "RecipeID", id).size(),
                "MainIngredientID", get(r, "MainIngredientID", "0"), "SeasonID", get(r, "SeasonID", "0"),
                "GerichtID", get(r, "GerichtID", "0")};
    }

    private String loadRecipePlus(Map<String, String> r, String uid, String base) {
        String id = r.get("RecipeID");
        DataSet ds = new DataSet();
        ds.add("RecipeCoreData", cat(coreFields(r, base), "enabled", get(r, "Enabled", "true"),
                "brandingID", get(r, "BrandingID", "0"), "ratings", get(r, "Ratings", "0"), "visits", get(r, "Visits", "0"),
                "topRecipe", get(r, "TopRecipe", "false"),
                "inRandomRecipe", data.find("daily", "RecipeID", id) != null ? "true" : "false"));
        for (Map<String, String> m : media("image", id, uid)) {
            ds.add("ImagesList", mediaFields(m, base));
        }
        for (Map<String, String> m : media("video", id, uid)) {
            ds.add("VideosList", mediaFields(m, base));
        }
        for (Map<String, String> s : sorted(data.all("step", "RecipeID", id), "OrderID")) {
            ds.add("StepsList", "ID", s.get("ID"), "RecipeID", id, "Preparation", s.get("Preparation"),
                    "MediaID", get(s, "MediaID", "0"), "OrderID", s.get("OrderID"), "isApproved", get(s, "isApproved", "1"));
        }
        for (Map<String, String> i : sorted(data.all("ingredient", "RecipeID", id), "OrderID")) {
            Map<String, String> alt = data.find("ingredient", "ID", i.get("AltIngredientID"));
            ds.add("IngredientsList", "IngredientID", i.get("ID"), "Portion", i.get("Portion"), "UnitID", get(i, "UnitID", "0"),
                    "Ingredient", i.get("Ingredient"), "Unit", get(data.find("unit", "UnitID", i.get("UnitID")), "Unit", ""),
                    "AltIngredientID", get(i, "AltIngredientID", "0"), "AltIngredient", get(alt, "Ingredient", ""));
        }
        return ds.xml(true);
    }

    /**
     * Merges the client's personal collections into the user's stored ones (the newer change
     * wins) and returns the user's whole state: collection rows, then link rows.
     */
    private String syncCollections(String content, String uid) throws Fault {
        if (content == null) {
            throw new Fault("tableContent fehlt");
        }
        long now = System.currentTimeMillis();
        int sep = content.indexOf("\tnl\t");
        String folders = sep < 0 ? content : content.substring(0, sep);
        String links = sep < 0 ? "" : content.substring(sep + 4);
        Map<String, String> localToOnline = new HashMap<String, String>();
        try {
            for (String line : folders.split("\n")) {
                String[] f = line.split("\t", -1);
                if (f.length < 5) {
                    continue;
                }
                long changed = now - Long.parseLong(f[4].trim()) * 1000;
                Map<String, String> c = data.find("collection", "CollectionID", f[2]);
                if (c != null && !uid.equals(c.get("UserID"))) {
                    c = null;
                }
                if (c == null) {
                    if (f[3].equals("1")) {
                        continue;
                    }
                    c = new LinkedHashMap<String, String>();
                    c.put("CollectionID", "" + data.nextId(1, "collection", "CollectionID"));
                    c.put("UserID", uid);
                    c.put("Time", "0");
                    data.table("collection").add(c);
                }
                if (changed >= time(c)) {
                    c.put("Name", f[1].trim().length() > 0 ? f[1].trim() : get(c, "Name", "Sammlung"));
                    c.put("Deleted", f[3].equals("1") ? "true" : "false");
                    c.put("Time", "" + changed);
                }
                localToOnline.put(f[0], c.get("CollectionID"));
            }
            for (String line : links.split("\n")) {
                String[] f = line.split("\t", -1);
                if (f.length < 4 || !localToOnline.containsKey(f[0])) {
                    continue;
                }
                String cid = localToOnline.get(f[0]);
                String rid = "" + Long.parseLong(f[1].trim());
                long changed = now - Long.parseLong(f[3].trim()) * 1000;
                Map<String, String> link = null;
                for (Map<String, String> l : data.all("collectionrecipe", "CollectionID", cid)) {
                    link = rid.equals(l.get("RecipeID")) ? l : link;
                }
                if (link == null) {
                    if (f[2].equals("1")) {
                        continue;
                    }
                    link = new LinkedHashMap<String, String>();
                    link.put("CollectionID", cid);
                    link.put("RecipeID", rid);
                    link.put("Time", "0");
                    data.table("collectionrecipe").add(link);
                }
                if (changed >= time(link)) {
                    link.put("Deleted", f[2].equals("1") ? "true" : "false");
                    link.put("Time", "" + changed);
                }
            }
        } catch (NumberFormatException e) {
            throw new Fault("tableContent unlesbar: " + e.getMessage());
        }
        DataSet ds = new DataSet();
        List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
        for (Map<String, String> c : data.all("collection", "UserID", uid)) {
            if (!"true".equals(c.get("Deleted"))) {
                mine.add(c);
                ds.add("Collection", "UserID", uid, "CollectionID", c.get("CollectionID"), "Name", c.get("Name"),
                        "secondsSinceChange", "" + (now - time(c)) / 1000);
            }
        }
        for (Map<String, String> c : mine) {
            for (Map<String, String> l : data.all("collectionrecipe", "CollectionID", c.get("CollectionID"))) {
                if (!"true".equals(l.get("Deleted"))) {
                    ds.add("CollectionRecipe", "CollectionID", l.get("CollectionID"), "RecipeID", l.get("RecipeID"),
                            "secondsSinceChange", "" + (now - time(l)) / 1000);
                }
            }
        }
        return ds.xml(true);
    }

    /**
     * LoginWithFacebook(token[, email]): the user signed in with that Facebook token; an unknown
     * token makes a new user. Reply: one UserData row.
     */
    private String login(Map<String, String> p) throws Fault {
        String token = p.get("token") == null ? "" : p.get("token").trim();
        if (token.length() == 0) {
            throw new Fault("token fehlt");
        }
        Map<String, String> u = data.find("user", "FacebookToken", token);
        if (u == null) {
            String id = "" + data.nextId(1000, "user", "UserID");
            u = new LinkedHashMap<String, String>();
            u.put("UserID", id);
            u.put("Nick", "Koch" + id);
            u.put("Token", UUID.randomUUID().toString());
            u.put("FacebookToken", token);
            u.put("Subscription", "0");
            data.table("user").add(u);
        }
        if (opt(p, "email") != null && get(u, "Email", "").length() == 0) {
            u.put("Email", opt(p, "email"));
        }
        return new DataSet().add("UserData", "UserID", u.get("UserID"), "Token", u.get("Token"), "Nick", u.get("Nick"),
                "Gender", u.get("Gender"), "Email", u.get("Email"), "Image", u.get("Image"),
                "Subscription", get(u, "Subscription", "0"),
                "TokenExpire", date(System.currentTimeMillis() + 30 * StandInData.DAY, false)).xml(true);
    }

    // ------------------------------------------------------------------------------------------
    // uploads (multipart/form-data); the body "success" means done, anything else is the error text

    private void upload(HttpExchange ex, String path) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> fields = new HashMap<String, String>();
        List<Object[]> files = new ArrayList<Object[]>();   // {part name, file name, bytes}
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            parseMultipart(body, ("--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.UTF_8), fields, files);
        }
        String answer;
        synchronized (data) {
            Map<String, String> user = user(ex);
            if (user == null) {
                answer = "Bitte melde dich zuerst an.";
            } else if (path.equalsIgnoreCase("/RecipeImageUpload.aspx")) {
                answer = recipeImageUpload(user.get("UserID"), fields, files);
            } else if (path.equalsIgnoreCase("/ProfilePictureUpload.aspx")) {
                if (files.isEmpty()) {
                    answer = "Kein Bild empfangen.";
                } else {
                    data.files.put("user/" + user.get("UserID"), (byte[]) files.get(0)[2]);
                    user.put("Image", user.get("UserID") + "_5.jpg");
                    answer = "success";
                }
            } else if (path.equalsIgnoreCase("/RecipeUpload.aspx")) {
                answer = recipeUpload(user.get("UserID"), fields, files);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        reply(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseMultipart(byte[] body, byte[] delimiter, Map<String, String> fields, List<Object[]> files) {
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = headerParam(head, "name");
                String fileName = headerParam(head, "filename");
                if (fileName != null) {
                    files.add(new Object[]{name, fileName, content});
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private String nextMediaId() {
        return "" + data.nextId(90000, "image", "Media_ID", "video", "Media_ID", "step", "MediaID");
    }

    private String recipeImageUpload(String uid, Map<String, String> fields, List<Object[]> files) {
        Map<String, String> r = data.find("recipe", "RecipeID", get(fields, "recipeID", "").trim());
        if (files.isEmpty()) {
            return "Kein Bild empfangen.";
        }
        if (r == null) {
            return "Rezept nicht gefunden.";
        }
        addImage(r.get("RecipeID"), uid, fields.get("imageComment"), "true".equals(fields.get("preparation")), (byte[]) files.get(0)[2]);
        return "success";
    }

    private void addImage(String recipeId, String uid, String description, boolean preparation, byte[] bytes) {
        long sort = 1;
        for (Map<String, String> m : data.all("image", "RecipeID", recipeId)) {
            sort = Math.max(sort, Long.parseLong(get(m, "Sort", "0")) + 1);
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("Media_ID", nextMediaId());
        m.put("RecipeID", recipeId);
        m.put("User_ID", uid);
        m.put("Description", description == null || description.equals("null") ? "" : description);
        m.put("Sort", "" + sort);
        m.put("isPreparation", preparation ? "true" : "false");
        m.put("isApproved", "0");
        m.put("Time", "" + System.currentTimeMillis());
        data.table("image").add(m);
        data.files.put("media/" + m.get("Media_ID"), bytes);
    }

    /**
     * jsonText: the recipe as the fields of ClsRecipeForUpload (name, remark, servings,
     * preparationTime, severity, fat, carbohydrates, protein, calories; optional mainIngredientID,
     * gerichtID, seasonID) with ingredients [{portion, unitID, ingredient, orderID,
     * alternateIngredientID}], steps [{preparation, orderID, media_ID, uploadFileName}] and images
     * [{description, isPreparation, uploadFileName}]; file parts are matched by file name.
     * editRecipeID 0 makes a new recipe (in review), else it replaces the data of the user's recipe
     * of that id.
     */
    @SuppressWarnings("unchecked")
    private String recipeUpload(String uid, Map<String, String> fields, List<Object[]> files) {
        Map<String, Object> json;
        try {
            json = (Map<String, Object>) StandInData.parseJson(get(fields, "jsonText", ""));
        } catch (RuntimeException e) {
            return "Rezeptdaten unlesbar.";
        }
        String editId = get(fields, "editRecipeID", "0").trim();
        Map<String, String> r;
        if (editId.equals("0")) {
            r = new LinkedHashMap<String, String>();
            r.put("RecipeID", "" + data.nextId(5000, "recipe", "RecipeID"));
            r.put("UserID", uid);
            // a new recipe waits for its review: listed to its author only
            r.put("Enabled", "false");
            r.put("Approved", "0");
            data.table("recipe").add(r);
        } else {
            r = data.find("recipe", "RecipeID", editId);
            if (r == null || !uid.equals(r.get("UserID"))) {
                return "Rezept nicht gefunden.";
            }
        }
        String id = r.get("RecipeID");
        String[][] names = {{"name", "Name"}, {"remark", "Remark"}, {"servings", "Servings"}, {"preparationTime", "PreparationTime"},
                {"severity", "Severity"}, {"fat", "Fat"}, {"carbohydrates", "Carbohydrates"}, {"protein", "Protein"},
                {"calories", "Calories"}, {"mainIngredientID", "MainIngredientID"}, {"gerichtID", "GerichtID"}, {"seasonID", "SeasonID"}};
        for (String[] n : names) {
            if (json.get(n[0]) != null) {
                r.put(n[1], text(json.get(n[0])));
            }
        }
        Map<String, byte[]> byName = new HashMap<String, byte[]>();
        for (Object[] f : files) {
            byName.put((String) f[1], (byte[]) f[2]);
        }
        data.table("ingredient").removeAll(data.all("ingredient", "RecipeID", id));
        for (Object o : list(json.get("ingredients"))) {
            Map<String, Object> i = (Map<String, Object>) o;
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("ID", "" + data.nextId(80000, "ingredient", "ID"));
            row.put("RecipeID", id);
            row.put("Portion", text(i.get("portion")));
            row.put("UnitID", text(i.get("unitID")));
            row.put("Ingredient", text(i.get("ingredient")));
            row.put("OrderID", text(i.get("orderID")));
            row.put("AltIngredientID", text(i.get("alternateIngredientID")));
            data.table("ingredient").add(row);
        }
        data.table("step").removeAll(data.all("step", "RecipeID", id));
        for (Object o : list(json.get("steps"))) {
            Map<String, Object> s = (Map<String, Object>) o;
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("ID", "" + data.nextId(70000, "step", "ID"));
            row.put("RecipeID", id);
            row.put("Preparation", text(s.get("preparation")));
            row.put("OrderID", text(s.get("orderID")));
            row.put("MediaID", text(s.get("media_ID")).length() > 0 ? text(s.get("media_ID")) : "0");
            byte[] bytes = byName.remove(text(s.get("uploadFileName")));
            if (bytes != null) {
                row.put("MediaID", nextMediaId());
                data.files.put("media/" + row.get("MediaID"), bytes);
            }
            row.put("isApproved", "1");
            data.table("step").add(row);
        }
        for (Object o : list(json.get("images"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            byte[] bytes = byName.remove(text(m.get("uploadFileName")));
            if (bytes != null) {
                addImage(id, uid, text(m.get("description")), "true".equals(text(m.get("isPreparation"))), bytes);
            }
        }
        return "success";
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    /** JSON value as text; whole numbers without ".0". */
    private static String text(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && !((Double) o).isInfinite()) {
            return "" + ((Double) o).longValue();
        }
        return o.toString();
    }

    // ------------------------------------------------------------------------------------------
    // images

    private void image(HttpExchange ex, String path) throws IOException {
        String[] seg = path.substring(1).split("/");
        byte[] stored = null;
        byte[] generated = null;
        synchronized (data) {
            if (seg[0].equals("img") && seg.length == 4) {
                String id = seg[2];
                stored = data.files.get("media/" + id);
                boolean known = false;
                for (String[] t : new String[][]{{"image", "Media_ID"}, {"video", "Media_ID"}, {"step", "MediaID"}}) {
                    Map<String, String> m = data.find(t[0], t[1], id);
                    known |= m != null && !"true".equals(m.get("Deleted"));
                }
                if (!known) {
                    stored = null;
                } else if (stored == null) {
                    generated = seg[3].endsWith("t.jpg") ? StandInData.png(160, 120, "media" + id) : StandInData.png(640, 480, "media" + id);
                }
            } else if (seg[0].equals("userimages") && seg.length == 2) {
                String uid = seg[1].replaceAll("^(\\d+).*$", "$1");
                if (data.find("user", "UserID", uid) != null) {
                    stored = data.files.get("user/" + uid);
                    generated = stored == null ? StandInData.png(200, 200, "user" + uid) : null;
                }
            } else if ((seg[0].equals("appKategorieBilder") || seg[0].equals("rd")) && seg.length > 1) {
                generated = StandInData.png(400, 300, path);
            }
        }
        if (stored != null) {
            reply(ex, 200, "image/jpeg", stored);
        } else if (generated != null) {
            reply(ex, 200, "image/png", generated);
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A web page the app shows in ActWebView (privacy, terms, FAQ): its title and text as plain HTML. */
    private static void page(HttpExchange ex, Map<String, String> row) throws IOException {
        String title = get(row, "Title", ""), html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + get(row, "Text", "") + "</p></body></html>";
        reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------
    // small helpers

    private static String get(Map<String, String> row, String field, String def) {
        return StandInData.get(row, field, def);
    }

    private static long time(Map<String, String> row) {
        return Long.parseLong(get(row, "Time", "0"));
    }

    private static String date(Map<String, String> row, boolean millis) {
        return date(time(row), millis);
    }

    private static String date(long time, boolean millis) {
        SimpleDateFormat f = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return f.format(new Date(time));
    }

    private static List<Map<String, String>> sorted(List<Map<String, String>> rows, String field) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>(rows);
        out.sort(Comparator.comparingLong((Map<String, String> r) -> Long.parseLong(get(r, field, "0"))));
        return out;
    }

    private static String[] cat(String[] a, String... b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
