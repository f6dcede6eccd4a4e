/*
 * Runs a budget MIDlet whose screens are built on demand, with every command routed through
 * commandAction. startApp calls createCommands before building any form, because every form
 * attaches those shared Command objects and the listener matches them by identity. The budget path
 * goes from the main form to the menu, then the income form, then the expense form. Field text is
 * parsed into the shared income and expenses objects and validated, and saveRecords then writes
 * thirteen text records to one record store. loadRecords reads those records back into the same
 * objects before the budget forms are prefilled and before statistics are computed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class OrcaM2004 extends MIDlet implements CommandListener {
    /**
     * Set in startApp; every screen change in the listener goes through this display.
     */
    Display display;
    //Main form
    Form mainForm;
    Command enterCommand;
    Command exitCommand;
    ImageItem logoItem;
    //Menu
    List menuList;
    /**
     * The order must match the cases in commandAction: index 0 is the budget, 1 statistics, 2
     * about and 3 exit.
     */
    String[] menuItems = new String[] {
        "Or\u00e7amento", "Estat\u00edstica", "Sobre", "Sair"
    };
    Command selectCommand;
    //Menu item 1 - Start Budget
    Income income = new Income();
    Form incomeForm;
    TextField income1Field, income2Field,income3Field;
    Command nextCommand;
    Command backCommand;
    Alert alert;
    
    Expenses expenses = new Expenses();
    Form expenseForm;
    TextField waterLightField, foodField, educationField, personalField, housingField, leisureField,
        othersField, healthField,phoneField, transportField;
    Command finishCommand, cancelCommand, clearCommand;
    Alert expenseAlert;

    //Menu item 2 - Stats
    Form statsForm;
    Command okCommand;
    //Menu item 3 - About
    Form aboutForm;
    StringItem authorItem, versionItem, contactItem;

    /**
     * Opened by openStore and closed by closeStore around each save or load, so it is only used
     * between those two calls.
     */
    RecordStore recordStore;


    public OrcaM2004(){}

    /**
     * Builds the shared commands; this must run before any create method adds them to a screen,
     * because commandAction compares against these exact instances.
     */
    public final void createCommands(){
        enterCommand = new Command("Entrar", Command.SCREEN, 1 );
        exitCommand = new Command("Sair", Command.EXIT, 0 );
        selectCommand = new Command("Selecionar", Command.SCREEN, 0);
        nextCommand = new Command("Próximo", Command.SCREEN, 1 );
        backCommand = new Command("Voltar", Command.SCREEN, 0);
        finishCommand = new Command("Concluir Orçamento", Command.SCREEN, 1 );
        cancelCommand = new Command("Cancelar Orçamento", Command.SCREEN, 0 );
        clearCommand = new Command("Limpar Orçamento", Command.SCREEN, 0 );
        okCommand = new Command("OK", Command.SCREEN, 0);
    }

    public final void createMainForm(){
        mainForm = new Form("OrcaM2004");
        //enquanto não houver uma imagem para mostrar
        //supressao do try/catch causa falha qndo uma imagem
        //nao e encontrada
        try {
            // If the image cannot be loaded, the exception is printed and the form shows only its
            // commands.
            logoItem = new ImageItem("", Image.createImage("/logo.png"),
                                     ImageItem.LAYOUT_CENTER, "");
            mainForm.append(logoItem);
        } catch (Exception e) {System.err.println(e.toString());}
        
        mainForm.addCommand(exitCommand);
        mainForm.addCommand(enterCommand);
        mainForm.setCommandListener(this);
    }

    public final void createMenu(){
        // IMPLICIT list with no images; the selected index is read on selectCommand or on the
        // select key, which sends List.SELECT_COMMAND.
        menuList = new List("OrcaM2004", List.IMPLICIT, menuItems, null);
        menuList.addCommand(exitCommand);
        menuList.addCommand(selectCommand);
        menuList.setCommandListener(this);
    }

    /**
     * Rebuilt on every visit, so the fields always start from income.values, which case 0 of
     * commandAction has just refreshed from the store; each field accepts at most five numeric
     * characters.
     */
    public final void createIncomeForm(){
      incomeForm = new Form("Renda(s)");
      income1Field = new TextField("Renda 1:", String.valueOf(income.values[0]),
                                 5, TextField.NUMERIC);
      income2Field = new TextField("Renda 2:", String.valueOf(income.values[1]),
                                 5, TextField.NUMERIC);
      income3Field = new TextField("Renda 3:", String.valueOf(income.values[2]),
                                 5, TextField.NUMERIC);
      incomeForm.append(income1Field);
      incomeForm.append(income2Field);
      incomeForm.append(income3Field);
      incomeForm.addCommand(backCommand);
      incomeForm.addCommand(nextCommand);
      incomeForm.setCommandListener(this);
    }
    //Get incoming data from fields
    public final void readIncomeFields(){
       // An empty field is set to "0" in place, so parseInt gets a number and the form later shows
       // the zero.
       if(income1Field.getString().compareTo("") == 0){
           income1Field.setString("0");
       }
       if(income2Field.getString().compareTo("") == 0){
          income2Field.setString("0");
       }
       if(income3Field.getString().compareTo("") == 0){
          income3Field.setString("0");
       }
       // Values go into the shared income before validation; showStats and the next budget visit
       // reload them from the store, so unsaved entries do not last there.
       income.values[0] = Integer.parseInt(income1Field.getString());
       income.values[1] = Integer.parseInt(income2Field.getString());
       income.values[2] = Integer.parseInt(income3Field.getString());
    }

    /**
     * Rejects only the case where all three incomes are zero, showing a four-second alert that
     * returns to the income form; a single nonzero value passes.
     */
    public final boolean validateIncome(Income tmpIncome){
      if(tmpIncome.values[0] == 0 && tmpIncome.values[1] == 0 &&
         tmpIncome.values[2] == 0){
          alert = new Alert("Erro", "Preencha um dos campos", null, AlertType.INFO);
          alert.setTimeout(4000);
          display.setCurrent(alert);
          return false;
      }else{
          return true;
      }
    }

    /**
     * The field order here fixes which expenses.values index each category uses; readExpenseFields
     * and the stored record order rely on the same index mapping.
     */
    public final void createExpenseForm(){
      expenseForm = new Form("Despesa(s)");
      waterLightField = new TextField("Água/Luz:", String.valueOf(expenses.values[0]),
                                      5, TextField.NUMERIC);
      foodField = new TextField("Alimentação:", String.valueOf(expenses.values[1]),
                                5, TextField.NUMERIC);
      educationField = new TextField("Educação:", String.valueOf(expenses.values[2]),
                                     5, TextField.NUMERIC);
      personalField = new TextField("Pessoal:", String.valueOf(expenses.values[3]),
                                    5, TextField.NUMERIC);
      housingField = new TextField("Habitação:", String.valueOf(expenses.values[4]),
                                   5, TextField.NUMERIC);
      leisureField = new TextField("Lazer:", String.valueOf(expenses.values[5]),
                                   5, TextField.NUMERIC);
      othersField = new TextField("Outros:", String.valueOf(expenses.values[6]),
                                  5, TextField.NUMERIC);
      healthField = new TextField("Saúde:", String.valueOf(expenses.values[7]),
                                  5, TextField.NUMERIC);
      phoneField = new TextField("Telefone:", String.valueOf(expenses.values[8]),
                                 5, TextField.NUMERIC);
      transportField = new TextField("Transporte:", String.valueOf(expenses.values[9]),
                                     5, TextField.NUMERIC);

      expenseForm.append(waterLightField);
      expenseForm.append(foodField);
      expenseForm.append(educationField);
      expenseForm.append(personalField);
      expenseForm.append(housingField);
      expenseForm.append(leisureField);
      expenseForm.append(othersField);
      expenseForm.append(healthField);
      expenseForm.append(phoneField);
      expenseForm.append(transportField);
      expenseForm.addCommand(cancelCommand);
      expenseForm.addCommand(clearCommand);
      expenseForm.addCommand(finishCommand);
      expenseForm.setCommandListener(this);
    }

    public final void readExpenseFields(){
      // As with income, blank fields become "0" on screen before parsing, so parseInt never sees
      // an empty string.
      if(waterLightField.getString().compareTo("") == 0){
          waterLightField.setString("0");
      }
      if(foodField.getString().compareTo("") == 0){
          foodField.setString("0");
      }
      if(educationField.getString().compareTo("") == 0){
          educationField.setString("0");
      }
      if(personalField.getString().compareTo("") == 0){
          personalField.setString("0");
      }
      if(housingField.getString().compareTo("") == 0){
          housingField.setString("0");
      }
      if(leisureField.getString().compareTo("") == 0){
          leisureField.setString("0");
      }
      if(othersField.getString().compareTo("") == 0){
          othersField.setString("0");
      }
      if(healthField.getString().compareTo("") == 0){
          healthField.setString("0");
      }
      if(phoneField.getString().compareTo("") == 0){
          phoneField.setString("0");
      }
      if(transportField.getString().compareTo("") == 0){
          transportField.setString("0");
      }
      // Five characters allow at most 99999 per field, so ten fields sum to at most 999990, and
      // the yearly figure of 11999880 stays well inside int range.
      expenses.values[0] = Integer.parseInt(waterLightField.getString());
      expenses.values[1] = Integer.parseInt(foodField.getString());
      expenses.values[2] = Integer.parseInt(educationField.getString());
      expenses.values[3] = Integer.parseInt(personalField.getString());
      expenses.values[4] = Integer.parseInt(housingField.getString());
      expenses.values[5] = Integer.parseInt(leisureField.getString());
      expenses.values[6] = Integer.parseInt(othersField.getString());
      expenses.values[7] = Integer.parseInt(healthField.getString());
      expenses.values[8] = Integer.parseInt(phoneField.getString());
      expenses.values[9] = Integer.parseInt(transportField.getString());
    }

    /**
     * Checks the sum rather than each field, so values that cancel out, such as 100 and -100, are
     * rejected just like all zeros.
     */
    public final boolean validateExpenses(Expenses tmpExpenses){
      int expensesSum = 0;
      for(int i=0; i<10; i++){
        expensesSum = expensesSum + tmpExpenses.values[i];
      }
      if(expensesSum == 0){
          expenseAlert = new Alert("Erro", "Preencha um dos campos", null, AlertType.ERROR);
          expenseAlert.setTimeout(4000);
          display.setCurrent(expenseAlert);
          return false;
      }
      return true;
    }

    /**
     * Resets only the on-screen text; expenses.values keeps its numbers until finishCommand reads
     * the fields again.
     */
    public final void clearExpenseFields(){
      waterLightField.setString("0");
      foodField.setString("0");
      educationField.setString("0");
      personalField.setString("0");
      housingField.setString("0");
      leisureField.setString("0");
      othersField.setString("0");
      healthField.setString("0");
      phoneField.setString("0");
      transportField.setString("0");
    }

    /**
     * Reloads from the store first, so the figures describe the last saved budget rather than
     * unsaved form input; with an empty store every figure is zero.
     */
    public final void showStats() {
      loadRecords();
      income.updateTotals();
      // Income totals are updated first because savings are computed from income.monthly.
      expenses.updateTotals(income.monthly);
      statsForm = new Form("Estatística");
      statsForm.append("Renda:\n");
      statsForm.append("p/ mes: R$" + income.monthly + "\n");
      statsForm.append("p/ ano: R$" + income.yearly + "\n");
      statsForm.append("Despesa:\n");
      statsForm.append("p/ mes: R$" + expenses.monthly + "\n");
      statsForm.append("p/ ano: R$" + expenses.yearly + "\n");
      statsForm.append("Economia:\n");
      statsForm.append("p/ mes: R$" + expenses.monthlySavings + "\n");
      statsForm.append("p/ ano: R$" + expenses.yearlySavings + "\n");
      statsForm.addCommand(okCommand);
      statsForm.setCommandListener(this);
    }

    /**
     * Builds a fresh form with fixed text on each visit; okCommand returns to the menu.
     */
    public final void showAbout(){
        aboutForm = new Form("Sobre");
        authorItem = new StringItem("Autor:", "Carlos Souza");
        versionItem = new StringItem("Versão:", "1.0");
        contactItem = new StringItem("Contato:\n", "contato@mail.example\n" +
                                     "autor@mail.example");
        aboutForm.append(authorItem);
        aboutForm.append(versionItem);
        aboutForm.append(contactItem);
        aboutForm.addCommand(okCommand);
        aboutForm.setCommandListener(this);
    }

    public final void exit(){
        // notifyDestroyed ends the MIDlet without the platform calling destroyApp.
        notifyDestroyed();
    }


    /*Life cycle block*/
    public final void startApp() {
        // createCommands runs first because createMainForm attaches exitCommand and enterCommand.
        createCommands();
        display = Display.getDisplay(this);
	createMainForm();
        display.setCurrent(mainForm);
    }

    public final void pauseApp() {
      // Any pause ends the application instead of suspending it.
      exit();
    }

    public final void destroyApp(boolean unconditional) {
    }


    /* Command listeners*/
    public final void commandAction(Command c, Displayable s) {
    // Each command is tested in its own if rather than else-if; each reference matches one command
    // object, so only one branch acts per event.
    if (c == exitCommand) {
      exit();
    }
    if(c == enterCommand){
        // A new List is built on each entry to the menu.
        createMenu();
        display.setCurrent(menuList);
     }
     if(c == selectCommand || c == List.SELECT_COMMAND){
        switch(menuList.getSelectedIndex()){
          case 0://call Budget form
              // Loading before building the form prefills the income fields, and later the expense
              // fields, with the saved values, or with zeros when nothing is stored.
              loadRecords();
              createIncomeForm();
              display.setCurrent(incomeForm);
            
              break;
          case 1://call Stats form
              showStats();
              display.setCurrent(statsForm);
              break;
          case 2://call About form
              showAbout();
              display.setCurrent(aboutForm);
              break;
          case 3: exit(); //exit app
              break;
          default:
              break;
        }

     }
     if(c == nextCommand){
          readIncomeFields();
          // On failure the alert returns to the income form, whose blank fields now show zeros.
          if(validateIncome(income)){
              createExpenseForm();
              display.setCurrent(expenseForm);
          }
     }
     if(c == backCommand){
          createMenu();
          display.setCurrent(menuList);
     }
     if(c == finishCommand){
         readExpenseFields();
         if(validateExpenses(expenses)){
             // Saving happens only after validation, so an all-zero expense list is never stored.
             // If saving fails, its alert returns to the expense form with the values kept.
             if(saveRecords()){
                 createMenu();
                 display.setCurrent(menuList);
             }
         }
     }
     if(c == cancelCommand){
         //discard budget
         createMenu();
         display.setCurrent(menuList);
     }
     if(c == clearCommand){
          // The expense form stays on screen; only the field texts change.
          clearExpenseFields();
     }
     if(c == okCommand){
            createMenu();
            display.setCurrent(menuList);
     }
   }
 

  /**
   * Each record is the decimal text of one value, three income values and then ten expenses. On an
   * empty store addRecord assigns ids 1 to 13 in that order; otherwise setRecord overwrites ids 1
   * to 13, which loadRecords reads with the same mapping.
   */
  public final boolean saveRecords(){
    try {
        openStore();
        String value;
        byte[] bytes;
        
        if(recordStore.getNumRecords() == 0){
        //no records in rms
            for(int i=0; i<3; i++) {
                value = String.valueOf(income.values[i]);
                bytes = value.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            for(int i=0; i<10; i++) {
                value = String.valueOf(expenses.values[i]);
                bytes = value.getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        }else{
        //replace the existing records
            int recordId = 1; //first record
            for(int i=0; i<3; i++) {
                value = String.valueOf(income.values[i]);
                bytes = value.getBytes();
                recordStore.setRecord(recordId, bytes, 0, bytes.length);
                recordId++;
            }
            for(int i=0; i<10; i++) {
                value = String.valueOf(expenses.values[i]);
                bytes = value.getBytes();
                recordStore.setRecord(recordId, bytes, 0, bytes.length);
                recordId++;
            }
        }
        return true;
    } catch (Exception e){
        System.out.println(e.toString());
        expenseAlert = new Alert("Erro", "Or\u00e7amento n\u00e3o foi salvo", null, AlertType.ERROR);
        expenseAlert.setTimeout(4000);
        display.setCurrent(expenseAlert);
        return false;
    } finally {
        closeStore();
    }
  }

  /**
   * Values are zeroed first, so an empty store or an exception leaves zeros in every value not yet
   * read; ids 1 to 3 fill income and ids 4 to 13 fill expenses, matching saveRecords.
   */
  public final void loadRecords(){
    try{
        openStore();
        
        //first clear current values.
        income.clear();
        expenses.clear();
        
        if(recordStore.getNumRecords() > 0){
            //There are records, read from  them  
            int recordId = 1;  //first record
            for(int i=0; i<3; i++){
                // Each buffer is sized to its record, and only the returned length is decoded
                // before parseInt.
                byte[] buffer = new byte[recordStore.getRecordSize(recordId)];
                int length = recordStore.getRecord(recordId, buffer, 0);
                String text = new String(buffer, 0, length);
                income.values[i] = Integer.parseInt(text);
                recordId++;
            }
            int j = 0; //expenses.values index
            for(int i=4; i<14; i++){
                byte[] buffer = new byte[recordStore.getRecordSize(i)];
                int length = recordStore.getRecord(i, buffer, 0);
                String text = new String(buffer, 0, length);
                expenses.values[j] = Integer.parseInt(text);
                j++;
            }
        }
    }catch (Exception e){System.err.println(e.toString());}
    finally{
        closeStore();
    }
}

  public final void openStore(){
    try {
        // The true flag creates the store on first use, so a first load sees zero records and
        // keeps the cleared values.
        recordStore = RecordStore.openRecordStore("OrcaM2004", true);
    } catch (Exception e){System.err.println(e.toString());}
  }

  public final void closeStore(){
    try {
        recordStore.closeRecordStore();
    } catch (Exception e){System.err.println(e.toString());}
  }
}
