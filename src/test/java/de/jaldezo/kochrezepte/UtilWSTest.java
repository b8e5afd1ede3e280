/*
 * Tests UtilWS.callWS and isConnctd against ServiceStandIn: how a SOAP reply is read through
 * ksoap2 SoapObjects, how empty elements read, and which failures give null. Each call passes a
 * method name, a parameter list built by param, three further arguments kept at false, 0 and null,
 * and a user id and token pair last. Replies hold a diffgram with a NewDataSet whose rows the
 * callers read by name, by position and by attribute.
 */
package de.jaldezo.kochrezepte;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import de.jaldezo.standin.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** UtilWS against the service stand-in: replies parsed as the callers read them, and the failure paths. */
@RunWith(RobolectricTestRunner.class)
public class UtilWSTest extends StandInTest {

    /**
     * User id and token pair passed last to callWS; the comment test passes user 1234 with a wrong
     * or a right token instead.
     */
    private static final String[] ANONYMOUS = {"0", ""};

    private static PropertyInfo param(String name, Object value) {
        PropertyInfo p = new PropertyInfo();
        p.setName(name);
        p.setValue(value);
        // Every parameter is typed as String, even one whose value is null, like uploaderID in the
        // search test.
        p.setType(String.class);
        return p;
    }

    @Test
    public void searchReplyIsReadByNamePositionAndAttribute() {
        ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();
        params.add(param("pageSize", "2"));
        params.add(param("pageIndex", "0"));
        params.add(param("keyword", "spargel"));
        params.add(param("seasonID", "3"));
        params.add(param("uploaderID", null));
        // pageSize 2 gives one count row plus two recipe rows, three properties in all.
        SoapObject result = UtilWS.callWS("SearchForRecipesV1", params, false, 0, null, ANONYMOUS);

        SoapObject rows = (SoapObject) ((SoapObject) result.getProperty("diffgram")).getProperty("NewDataSet");
        assertEquals(3, rows.getPropertyCount());
        // Row 0 carries CompleteResultCount, 3 hits in total, while this page holds only rows 1
        // and 2.
        assertEquals("3", ((SoapObject) rows.getProperty(0)).getPropertyAsString("CompleteResultCount"));
        SoapObject first = (SoapObject) rows.getProperty(1);
        assertEquals("Spargel mit Sauce Hollandaise", first.getPropertyAsString("Name"));
        // The diffgram row's attributes read as id Recipe1 and rowOrder 0; a column missing from
        // the row, such as Remark, is no property at all.
        assertEquals("Recipe1", first.getAttributeAsString("id"));
        assertEquals("0", first.getAttributeAsString("rowOrder"));
        assertFalse(first.hasProperty("Remark"));
        // Reading index 3 of rows 0 to 2 throws instead of returning null.
        try {
            rows.getProperty(3);
            fail("index past the end must throw");
        } catch (RuntimeException expected) {
        }
        // the one call form with an empty list of ClsSimpleSoapParameter
        assertNotNull(UtilWS.callWS("LoadRandomRecipeArchiveLastMonth", new ArrayList<ClsSimpleSoapParameter>(), false, 0, null, ANONYMOUS));
    }

    @Test
    public void emptyElementReadsAsAnyType() throws Exception {
        // a user without collections gets an empty NewDataSet
        String[] user = {"1234", "tok-1234-kochmaus"};
        ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();
        params.add(param("tableContent", "\tnl\t"));
        // With a user id and token, the reply's NewDataSet is an empty element, which
        // getPropertyAsString gives as anyType{}.
        SoapObject result = UtilWS.callWS("SyncCollections", params, false, 0, null, user);
        assertEquals("anyType{}", ((SoapObject) result.getProperty("diffgram")).getPropertyAsString("NewDataSet"));

        // A hand-written envelope shows the same for <Remark/> and <Note></Note>, while &amp; is
        // decoded and whitespace-only text between elements is dropped, leaving three properties.
        String xml = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body><XResponse xmlns='http://tempuri.org/'>"
                + "<XResult><Row a:id='Row1' xmlns:a='urn:a'>\n  <Remark/><Note></Note><Name>Fisch &amp; Chips</Name>\n</Row></XResult>"
                + "</XResponse></s:Body></s:Envelope>";
        SoapObject row = (SoapObject) ((SoapObject) SoapObject.readEnvelope(new ByteArrayInputStream(xml.getBytes("UTF-8")))
                .getProperty("XResult")).getProperty("Row");
        assertEquals("anyType{}", row.getPropertyAsString("Remark"));
        assertEquals("anyType{}", row.getPropertyAsString("Note"));
        assertEquals("Fisch & Chips", row.getPropertyAsString("Name"));
        // The attribute is found by its local name id although it carries a namespace prefix.
        assertEquals("Row1", row.getAttributeAsString("id"));
        assertEquals(3, row.getPropertyCount());
    }

    @Test
    public void faultAndUnknownRecipeGiveNull() {
        ArrayList<PropertyInfo> params = new ArrayList<PropertyInfo>();
        params.add(param("recipeid", "kein-rezept"));
        // An id the service can't resolve ends in a fault, which callWS returns as null instead of
        // throwing.
        assertNull(UtilWS.callWS("LoadRecipeOnlyRead", params, false, 0, null, ANONYMOUS));
        params.set(0, param("recipeid", "4701"));
        // The same call with 4701 succeeds, and the recipe's name sits under diffgram, NewDataSet
        // and RecipeCoreData.
        assertEquals("Kartoffelsuppe", ((SoapObject) ((SoapObject) ((SoapObject) UtilWS.callWS("LoadRecipeOnlyRead", params, false, 0, null, ANONYMOUS)
                .getProperty("diffgram")).getProperty("NewDataSet")).getProperty("RecipeCoreData")).getPropertyAsString("Name"));
        // a comment as a user needs valid credentials
        params.add(param("comment", "Lecker"));
        // This method's key is recipeID, unlike the lower-case recipeid above, so entry 0 is
        // replaced.
        params.set(0, param("recipeID", "4701"));
        // A wrong token for user 1234 gives null, the right one a reply.
        assertNull(UtilWS.callWS("CreateRecipeCommentAsUser", params, false, 0, null, new String[]{"1234", "falsch"}));
        assertNotNull(UtilWS.callWS("CreateRecipeCommentAsUser", params, false, 0, null, new String[]{"1234", "tok-1234-kochmaus"}));
    }

    @Test
    public void serviceDownGivesNullAndNoNetworkShowsTheMessage() {
        ServiceStandIn.stop();
        // With the service stopped, callWS returns null instead of throwing, and a null parameter
        // list is accepted.
        assertNull(UtilWS.callWS("LoadAppFilterData", null, false, 0, null, ANONYMOUS));

        Context app = RuntimeEnvironment.getApplication();
        // isConnctd returns true with the default active network.
        assertTrue(UtilWS.isConnctd(app, "Kein Netz"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network it returns false and shows the message as a toast; idling the
        // main looper lets the toast appear before it is read.
        assertFalse(UtilWS.isConnctd(app, "Kein Netz"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kein Netz", ShadowToast.getTextOfLatestToast());
    }
}
