/*
 * Drives the OrcaM2004 MIDlet end to end on MicroEmulator's headless phone by calling its
 * commandAction directly, as a key press would, then polling the display until the expected screen
 * is current. Each test gets a freshly launched MIDlet from start and exits it in stop unless the
 * test already ended it. The helpers build on each other: openMenuItem reaches the menu,
 * enterIncomes fills the income form, saveBudget goes on through the expense form to Finish, and
 * assertStats compares the statistics form's text. Saved data is checked by opening the record
 * store directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless phone, with the record store in memory, and drives
 * it through its commands as the user does.
 */
public class OrcaM2004Test {
    /**
     * Set by start; the exit test calls start again, so this may be replaced within a single test.
     */
    private OrcaM2004 midlet;

    @Before
    public void start() throws Exception {
        // Must be set before the emulator starts so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The arguments keep the record store in memory and name the MIDlet class to launch.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "OrcaM2004"});
        midlet = (OrcaM2004) MIDletBridge.getCurrentMIDlet();
        // Tests then begin from a known screen rather than racing the emulator's startup.
        awaitScreen(midlet.mainForm);
    }

    @After
    public void stop() {
        // A null context means the test already exited the MIDlet, so exit is not called a second
        // time.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            midlet.exit();
        }
    }

    /** The display changes screens on the emulator's event thread. */
    private void awaitScreen(Displayable expected) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // Polls at most 500 times at 10 ms, about five seconds, and stops as soon as the screen is
        // current; assertSame then fails if the wait ran out.
        for (int i = 0; i < 500 && display.getCurrent() != expected; i++) {
            Thread.sleep(10);
        }
        assertSame(expected, display.getCurrent());
    }

    private void openMenuItem(int index) {
        // A null menuList means Enter has not yet been pressed, so the menu is opened from the
        // main form first.
        if (midlet.menuList == null) {
            midlet.commandAction(midlet.enterCommand, midlet.mainForm);
        }
        // Indexes follow the menu order checked in enterOpensMenu: 0 Orçamento, 1 Estatística, 2
        // Sobre, 3 Sair.
        midlet.menuList.setSelectedIndex(index, true);
        midlet.commandAction(midlet.selectCommand, midlet.menuList);
    }

    private TextField[] expenseFields() {
        // The order fixes which value fill assigns where: the first goes to water and light, the
        // second to food, the last to transport.
        return new TextField[] {midlet.waterLightField, midlet.foodField, midlet.educationField,
            midlet.personalField, midlet.housingField, midlet.leisureField, midlet.othersField,
            midlet.healthField, midlet.phoneField, midlet.transportField};
    }

    private static void fill(TextField[] fields, String... values) {
        // Loops over the values, not the fields, so passing fewer values leaves the remaining
        // fields as they were; passing more than the fields would throw.
        for (int i = 0; i < values.length; i++) {
            fields[i].setString(values[i]);
        }
    }

    /** Opens Orçamento and enters the incomes; Próximo then opens the expense form. */
    private void enterIncomes(String... incomes) throws InterruptedException {
        openMenuItem(0);
        awaitScreen(midlet.incomeForm);
        // With no incomes given, the fields are left untouched, so a test can read what the MIDlet
        // loaded from storage.
        fill(new TextField[] {midlet.income1Field, midlet.income2Field, midlet.income3Field}, incomes);
        // Does not wait here, because the next screen is either the expense form or an alert.
        midlet.commandAction(midlet.nextCommand, midlet.incomeForm);
    }

    private void saveBudget(String[] incomes, String... expenses) throws InterruptedException {
        enterIncomes(incomes);
        awaitScreen(midlet.expenseForm);
        fill(expenseFields(), expenses);
        midlet.commandAction(midlet.finishCommand, midlet.expenseForm);
        awaitScreen(midlet.menuList);
    }

    private static int storedRecords() throws Exception {
        // Opening with create set to true lets this return 0 when nothing has been saved yet.
        RecordStore store = RecordStore.openRecordStore("OrcaM2004", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    private static String commandLabels(Displayable screen) throws Exception {
        // getCommands is not public, so reflection reads the commands in the order they were
        // added; e.g. the main form gives "Sair;Entrar;".
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        for (Object command : (Vector<?>) getCommands.invoke(screen)) {
            labels.append(((Command) command).getLabel()).append(';');
        }
        return labels.toString();
    }

    private static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Every item is cast to StringItem; a null label adds nothing, and the text follows
            // the label with no separator.
            StringItem item = (StringItem) form.get(i);
            text.append(item.getLabel() == null ? "" : item.getLabel()).append(item.getText());
        }
        return text.toString();
    }

    private void assertStats(String expected) throws InterruptedException {
        openMenuItem(1);
        awaitScreen(midlet.statsForm);
        assertEquals(expected, text(midlet.statsForm));
    }

    @Test
    public void startShowsMainFormWithLogo() throws Exception {
        assertEquals("OrcaM2004", midlet.mainForm.getTitle());
        assertEquals(1, midlet.mainForm.size());
        assertSame(midlet.logoItem, midlet.mainForm.get(0));
        assertEquals("Sair;Entrar;", commandLabels(midlet.mainForm));
    }

    @Test
    public void enterOpensMenu() throws Exception {
        midlet.commandAction(midlet.enterCommand, midlet.mainForm);
        awaitScreen(midlet.menuList);
        assertEquals("OrcaM2004", midlet.menuList.getTitle());
        assertEquals("Sair;Selecionar;", commandLabels(midlet.menuList));
        String[] items = {"Orçamento", "Estatística", "Sobre", "Sair"};
        assertEquals(items.length, midlet.menuList.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], midlet.menuList.getString(i));
        }
    }

    @Test
    public void budgetIsSavedAndShownAgain() throws Exception {
        saveBudget(new String[] {"1000", "800", ""}, "500", "700");
        // Thirteen matches one record per value: three incomes plus ten expenses, the blank third
        // income included.
        assertEquals(13, storedRecords());

        enterIncomes();
        assertEquals("1000", midlet.income1Field.getString());
        assertEquals("800", midlet.income2Field.getString());
        // The blank income is stored and shown again as "0".
        assertEquals("0", midlet.income3Field.getString());
        awaitScreen(midlet.expenseForm);
        assertEquals("Despesa(s)", midlet.expenseForm.getTitle());
        assertEquals("500", midlet.waterLightField.getString());
        assertEquals("700", midlet.foodField.getString());
        assertEquals("0", midlet.transportField.getString());
    }

    @Test
    public void budgetWithoutIncomeOrExpenseShowsAlertAndSavesNothing() throws Exception {
        // Empty or zero incomes raise the alert, and the expense form is never built.
        enterIncomes("", "0", "");
        awaitScreen(midlet.alert);
        assertEquals("Preencha um dos campos", midlet.alert.getString());
        assertNull(midlet.expenseForm);

        // Once one income is set the expense form opens, but finishing with all expenses empty
        // raises a second alert, and no records are written.
        midlet.income2Field.setString("1000");
        midlet.commandAction(midlet.nextCommand, midlet.incomeForm);
        awaitScreen(midlet.expenseForm);
        midlet.commandAction(midlet.finishCommand, midlet.expenseForm);
        awaitScreen(midlet.expenseAlert);
        assertEquals(0, storedRecords());
    }

    @Test
    public void clearCancelAndBackSaveNothing() throws Exception {
        enterIncomes("1000");
        awaitScreen(midlet.expenseForm);
        fill(expenseFields(), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        // Clear resets all ten expense fields to "0" and keeps the expense form on screen.
        midlet.commandAction(midlet.clearCommand, midlet.expenseForm);
        for (TextField field : expenseFields()) {
            assertEquals("0", field.getString());
        }
        awaitScreen(midlet.expenseForm);

        midlet.waterLightField.setString("500");
        // Cancel on the expense form and Back on the income form both return to the menu without
        // writing anything.
        midlet.commandAction(midlet.cancelCommand, midlet.expenseForm);
        awaitScreen(midlet.menuList);
        openMenuItem(0);
        awaitScreen(midlet.incomeForm);
        midlet.commandAction(midlet.backCommand, midlet.incomeForm);
        awaitScreen(midlet.menuList);
        assertEquals(0, storedRecords());
    }

    @Test
    public void statsShowMonthlyAndYearlyTotals() throws Exception {
        saveBudget(new String[] {"1000", "800", "0"}, "500", "700");
        // Incomes 1000 + 800 + 0 = 1800, times 12 = 21600; expenses 500 + 700 = 1200, times 12 =
        // 14400; savings 1800 − 1200 = 600, times 12 = 7200.
        assertStats("Renda:\np/ mes: R$1800\np/ ano: R$21600\nDespesa:\np/ mes: R$1200\n"
            + "p/ ano: R$14400\nEconomia:\np/ mes: R$600\np/ ano: R$7200\n");
        midlet.commandAction(midlet.okCommand, midlet.statsForm);
        awaitScreen(midlet.menuList);
    }

    @Test
    public void statsCountOnlyTheSavedBudgetAndGoNegative() throws Exception {
        // Only the second saved budget counts: income 100, expenses 200 + 300 = 500, savings −400
        // and −4800 a year; the first save is replaced and the cancelled third is never stored.
        saveBudget(new String[] {"3000"}, "1000");
        saveBudget(new String[] {"100"}, "200", "300");
        enterIncomes("5000");
        awaitScreen(midlet.expenseForm);
        midlet.commandAction(midlet.cancelCommand, midlet.expenseForm);
        awaitScreen(midlet.menuList);
        assertStats("Renda:\np/ mes: R$100\np/ ano: R$1200\nDespesa:\np/ mes: R$500\n"
            + "p/ ano: R$6000\nEconomia:\np/ mes: R$-400\np/ ano: R$-4800\n");
    }

    @Test
    public void aboutShowsAuthorVersionAndContact() throws Exception {
        openMenuItem(2);
        awaitScreen(midlet.aboutForm);
        assertEquals("Autor:Carlos SouzaVersão:1.0Contato:\ncontato@mail.example\nautor@mail.example",
            text(midlet.aboutForm));
        midlet.commandAction(midlet.okCommand, midlet.aboutForm);
        awaitScreen(midlet.menuList);
    }

    @Test
    public void exitEndsTheMidletFromMainFormMenuAndMenuItem() throws Exception {
        // Exit is checked from three places, the main form, the menu and the Sair item, calling
        // start again between them; stop then finds no context left.
        midlet.commandAction(midlet.exitCommand, midlet.mainForm);
        assertNull(MIDletBridge.getMIDletContext(midlet));

        start();
        midlet.commandAction(midlet.enterCommand, midlet.mainForm);
        awaitScreen(midlet.menuList);
        midlet.commandAction(midlet.exitCommand, midlet.menuList);
        assertNull(MIDletBridge.getMIDletContext(midlet));

        start();
        openMenuItem(3);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
