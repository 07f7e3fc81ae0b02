/*
 * Tests the messages tab of the main screen. Messages live in shared preferences as three parallel
 * strings of titles, bodies and colour codes, with a char 15 after each entry. seed writes that
 * form before the app starts, list forces a layout so the RecyclerView has rows, menu fires an
 * item of a row's popup, and fillDialog completes the add or edit dialog. The tests compare the
 * shown rows with the stored strings. For sending, they check what the device received locally or
 * what passed over the relay in web mode.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Messages tab: list, add, edit, delete and send (local and web). */
public class MessagesTest extends AppTestBase {

    /**
     * Appended after every entry, including the last, so an empty field still leaves one
     * separator.
     */
    private static final String S = String.valueOf((char) 15);
    private MainActivity main;

    /** Stores the messages as the app does: each entry followed by char 15. */
    private void seed(String... titleBodyColour) {
        StringBuilder t = new StringBuilder(), b = new StringBuilder(), c = new StringBuilder();
        // Arguments come in title, body and colour triples, so their count must be a multiple of
        // three.
        for (int i = 0; i < titleBodyColour.length; i += 3) {
            t.append(titleBodyColour[i]).append(S);
            b.append(titleBodyColour[i + 1]).append(S);
            c.append(titleBodyColour[i + 2]).append(S);
        }
        // commit writes synchronously, so the app reads the seeded values when it starts.
        prefs().edit().putString("TitleMessages", t.toString()).putString("BodyMessages", b.toString())
                .putString("ColorMessages", c.toString()).commit();
    }

    /** The list after a layout pass, so that its rows exist. */
    private RecyclerView list() {
        RecyclerView rv = main.findViewById(R.id.messages_view);
        // Without a measure and layout pass, the RecyclerView has no child views to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** "title|body" of every row shown, in order. */
    private String rows() {
        RecyclerView rv = list();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            s.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.tvTituloMensaje)).getText())
                    .append('|').append(((TextView) row.findViewById(R.id.tvCuerpoMensaje)).getText());
        }
        return s.toString();
    }

    /** The drawable resource behind row i's background. */
    private int background(int row) {
        Drawable bg = list().getChildAt(row).findViewById(R.id.viewItemMessage).getBackground();
        // A background that is not a BitmapDrawable gives -1, so a mismatch fails the comparison
        // instead of throwing.
        return bg instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) bg).getBitmap()).getCreatedFromResId() : -1;
    }

    private String stored() {
        // Joins the three stored strings with "/" for one comparison; three empty stores give
        // "//".
        return prefs().getString("TitleMessages", "") + "/" + prefs().getString("BodyMessages", "") + "/"
                + prefs().getString("ColorMessages", "");
    }

    /** Opens row i's options popup and picks a menu item, as a user does. */
    private void menu(int row, int item) {
        list().getChildAt(row).findViewById(R.id.btnOpcionesMensaje).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item, so the popup never has to be shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Fills the showing new/edit dialog and presses Accept; colour = index in messages_types. */
    private void fillDialog(String title, String body, int colour) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etTituloMensaje)).setText(title);
        ((EditText) d.findViewById(R.id.etContenidoMensaje)).setText(body);
        ((Spinner) d.findViewById(R.id.spTipoMensaje)).setSelection(colour);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handling and the list update run before the caller reads
        // rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private MainActivity startLocal() throws Exception {
        setGateway(true);
        return startApp().get();
    }

    @Test
    public void savedMessagesAreListedWithTheirColours() throws Exception {
        // The fourth message has an empty body, so its row shows "Vacío|".
        seed("Hola", "Bienvenidos", "V", "Aviso", "Aforo casi lleno", "A", "Alto", "No pasar", "R", "Vacío", "", "V");
        main = startLocal();
        assertEquals("Hola|Bienvenidos,Aviso|Aforo casi lleno,Alto|No pasar,Vacío|", rows());
        int[] drawables = {R.drawable.mensaje_verde, R.drawable.mensaje_amarillo, R.drawable.mensaje_rojo};
        // Only the first three backgrounds are checked: V, A and R map to the green, yellow and
        // red message drawables.
        for (int i = 0; i < 3; i++) {
            assertEquals(drawables[i], background(i));
        }
    }

    @Test
    public void floatingButtonAddsAMessage() throws Exception {
        seed("Hola", "Bienvenidos", "V");
        main = startLocal();
        main.findViewById(R.id.btnNuevoMensaje).performClick();
        // Spinner index 2 is stored as R, and a new message is appended at the end of all three
        // strings.
        fillDialog("Cerrado", "Vuelva mañana", 2);
        assertEquals("Hola|Bienvenidos,Cerrado|Vuelva mañana", rows());
        assertEquals("Hola" + S + "Cerrado" + S + "/Bienvenidos" + S + "Vuelva mañana" + S + "/V" + S + "R" + S, stored());
    }

    @Test
    public void optionsMenuEditsAMessageInPlace() throws Exception {
        seed("Uno", "Primero", "V", "Dos", "Segundo", "V", "Tres", "Tercero", "R");
        main = startLocal();
        menu(1, R.id.editar);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog opens prefilled with row 1's body.
        assertEquals("Segundo", ((EditText) d.findViewById(R.id.etContenidoMensaje)).getText().toString());
        // Index 1 is stored as A, and the edited entry keeps its position in every string.
        fillDialog("Dos bis", "Otro texto", 1);
        assertEquals("Uno|Primero,Dos bis|Otro texto,Tres|Tercero", rows());
        assertEquals("Uno" + S + "Dos bis" + S + "Tres" + S + "/Primero" + S + "Otro texto" + S + "Tercero" + S
                + "/V" + S + "A" + S + "R" + S, stored());
    }

    @Test
    public void optionsMenuDeletesAMessage() throws Exception {
        seed("Uno", "Primero", "V", "Dos", "", "A"); // the one left has an empty body
        main = startLocal();
        menu(0, R.id.eliminar);
        assertEquals("Dos|", rows());
        // With one message left, the body string is only the separator, because the empty body
        // still gets one.
        assertEquals("Dos" + S + "/" + S + "/A" + S, stored());
        menu(0, R.id.eliminar);
        assertEquals(0, list().getChildCount());
        // Deleting the last message leaves all three stored strings empty.
        assertEquals("//", stored());
    }

    @Test
    public void storedOrderSurvivesAddEditDeleteAndOldColoursAreFolded() throws Exception {
        // G and Y are older colour codes, loaded as V and A.
        seed("Uno", "Primero", "G", "Dos", "Segundo", "Y", "Tres", "Tercero", "R", "Borrar", "Viejo", "R");
        main = startLocal();
        main.findViewById(R.id.btnNuevoMensaje).performClick();
        // Index 0 is stored as V.
        fillDialog("Cuatro", "Cuarto", 0);
        // After the add the rows are Uno, Dos, Tres, Borrar and Cuatro, so index 2 edits Tres and
        // index 3 below deletes Borrar.
        menu(2, R.id.editar);
        fillDialog("Tres", "Tercero bis", 2);
        menu(3, R.id.eliminar);
        assertEquals("Uno|Primero,Dos|Segundo,Tres|Tercero bis,Cuatro|Cuarto", rows());
        // The stored colours show G and Y written back as V and A once the list is saved.
        assertEquals("Uno" + S + "Dos" + S + "Tres" + S + "Cuatro" + S + "/Primero" + S + "Segundo" + S
                + "Tercero bis" + S + "Cuarto" + S + "/V" + S + "A" + S + "R" + S + "V" + S, stored());
        menu(1, R.id.enviar); // stored as Y: goes to the device as yellow
        // Row 1 is "Dos", whose body is "Segundo".
        waitUntil(() -> "Segundo".equals(device.lastMessage), 10000);
        assertEquals("A", device.lastMessageColor);
    }

    @Test
    public void sendLocalDeliversColourAndBody() throws Exception {
        seed("Alto", "Aforo completo", "R");
        main = startLocal();
        menu(0, R.id.enviar);
        String sent = app.getString(R.string.toast_mensaje_enviado);
        waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The local frame is "D", then the colour letter, then the body.
        assertEquals("DRAforo completo", device.lastReceived());
        assertEquals("R", device.lastMessageColor);
        assertEquals("Aforo completo", device.lastMessage);

        device.menuOpen = true; // the device refuses: its error is shown, not "sent"
        menu(0, R.id.enviar);
        String onMenu = app.getString(R.string.error_on_menu);
        waitUntil(() -> onMenu.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void sendWebGoesThroughTheRelay() throws Exception {
        rememberUser("t6msg", "clave6");
        seed("Aviso", "Pase despacio", "A");
        main = startApp().get();
        // Splash leaves the connection type unset in web mode: the monitor's first round sets it.
        waitUntil(() -> "web".equals(Conexion.getInstance().typeOfConection), 10000);
        menu(0, R.id.enviar);
        String sent = app.getString(R.string.toast_mensaje_enviado);
        waitUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("A", device.lastMessageColor);
        assertEquals("Pase despacio", device.lastMessage);
        // In web mode the frame names the user and "maestro" before the same D, colour and body
        // payload, all separated by carriage returns.
        assertTrue(standIn.relayFrames.contains("ct6msg\rmaestro\rDAPase despacio"));
        // Removes this user's Clientes row after the test.
        sql("delete from Clientes where nombre_usuario=?", "t6msg");
    }

    @Test
    public void sendWhileDisconnectedSendsNothing() throws Exception {
        seed("Alto", "Aforo completo", "R");
        main = startApp().get(); // web mode without a user: not connected
        menu(0, R.id.enviar);
        // A short real wait gives any background send time to happen, so the checks below that
        // nothing was received and no toast shown are meaningful.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(device.received.isEmpty());
        assertNull(device.lastMessage);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
