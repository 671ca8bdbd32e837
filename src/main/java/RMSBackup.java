/*
 * Separate MIDlet that copies all record stores of its suite to a file and back. A form holds the
 * archive path and four commands, and commandAction routes them to quitApp, store, restore or an
 * about alert. store and restore each exit the application when they succeed. On an exception they
 * close what they opened and show its message in an alert over the form. The file holds a
 * signature int and a store count, then for each store its name and its next record ID. Each ID
 * below that follows as the ID and a '+' or '-' mark, and after '+' the length and the bytes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RMSBackup extends MIDlet implements CommandListener {
    private Display         display;
    private Form            form;
    private Command         commandExit = new Command("Выход", Command.BACK, 0);
    private Command         commandAbout = new Command("Информация", Command.ITEM, 0);
    private Command         commandBackup = new Command("Архивирование", Command.ITEM, 0);
    private Command         commandRepair = new Command("Восстановление", Command.ITEM, 0);
    
    private TextField       archive;

    /**
     * Инициализация
     */
    public RMSBackup()  {
        display = Display.getDisplay(this);
        form = new Form("RMSBackup");
        form.addCommand(commandExit);
        form.addCommand(commandAbout);
        form.addCommand(commandBackup);
        form.addCommand(commandRepair);
        form.setCommandListener(this);
        
        // The default path joins a fixed folder with the MIDlet-Name application property and the
        // .rms extension; the user may edit it before either command.
        archive = new TextField("Архив:", "/c:/other/" + getAppProperty("MIDlet-Name") + ".rms", 255, TextField.ANY);
        form.append(archive);
    }
    
    /**
     * Старт приложения
     */
    public void startApp() {
        display.setCurrent(form);
    }

    /**
     * Передача в фоновый режим
     */
    public void pauseApp() {
    }

    /**
     * Уничтожение экземпляра
     */
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Выход из приложения
     */
    private void quitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
    
    /**
     * Обработчик команд
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == commandExit) {
            quitApp();
        } else if (command == commandBackup) {
            store();
        } else if (command == commandRepair) {
            restore();
        } else if (command == commandAbout) {
            Alert alert = new Alert("Информация");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("RMSBackuper\r\n" +
                            "Ivanov I.I.\r\n" +
                            "t. Sampletown, 2007\r\n" +
                            "Утилита для создания резервной копии данного приложения (RMS) в файловой системе телефона и " +
                            "восстанавления её от туда. Перед выполнением процедуры архивации/восстановления нужно выбрать " + 
                            "файл архива. По умолчанию имя архива соответствует названию приложения с расширением rms. " +
                            "Архив находиться в папке /c:/other/ («Прочее»).");
            // After the alert is dismissed the display returns to the form.
            display.setCurrent(alert, form);
        }
    }    
    
    /**
     * Сохранение RMS в файловой системе развёрнутой системы телефона
     */
	private void store() {
		FileConnection file = null;
		DataOutputStream dos = null;
		RecordStore recordStore = null;
		try {
            file = (FileConnection) Connector.open("file://" + archive.getString(), Connector.READ_WRITE);
			if (file.exists()) {
                file.delete();
            }
            file.create();
			dos = file.openDataOutputStream();
            
            // сигнатура файла "RMS\0"
            dos.writeInt(0x524D5300);
            
	        // listRecordStores gives null when the suite has no stores; the else branch then
	        // writes a count of 0, which restore reads as an empty loop.
	        String[] recordStoreNames = RecordStore.listRecordStores();
            if (recordStoreNames != null) {
        		// количество recordStore
        		dos.writeInt(recordStoreNames.length);
                
                for (int i = 0; i < recordStoreNames.length; i++) {
        			// открываем существующий recordStore
        			recordStore = RecordStore.openRecordStore(recordStoreNames[i], false);
        			// имя recordStore (для последующего восстановления)
        			dos.writeUTF(recordStore.getName());
        			// следующий идентификатор записи в recordStore
        			int nextRecordID = recordStore.getNextRecordID();
        			dos.writeInt(nextRecordID);
                    
                    // Every ID from 1 below nextRecordID is written, deleted ones included:
                    // getRecordSize throws for those, and the catch writes a '-' entry with no
                    // length. With next ID 4 and record 2 deleted, the entries are 1 '+', 2 '-', 3
                    // '+'.
                    for (int j = 1; j < nextRecordID; j++) {
                        try {
                            byte data[] = new byte[recordStore.getRecordSize(j)];
                            recordStore.getRecord(j, data, 0);
                            // номер записи
                            dos.writeInt(j);
                            // признак существования записи
                            dos.writeChar('+');
                            dos.writeInt(data.length);
                            dos.write(data);
                            data = null;
                        } catch(Exception e) {
                            // номер записи
                            dos.writeInt(j);
                            // признак существования записи
                            dos.writeChar('-');
                        }
                    }
        			recordStore.closeRecordStore();
                }
    		} else {
    			dos.writeInt(0);
            }
        		
    		dos.close();
            file.close();
            
            // The application exits right after a successful backup.
            quitApp();
		} catch (Exception e) {
			// What the failure left open is closed. Each is opened after the one before it, so
			// the first that is still null (not opened) ends the closing.
			try {
				file.close();
				dos.close();
				recordStore.closeRecordStore();
			} catch (Exception x) {
			}
            Alert alert = new Alert("Исключение:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString(e.getMessage());
            display.setCurrent(alert, form);
		}
	}
    
    /**
     * Восстановление RMS из файловой системы
     */
	private void restore() {
		FileConnection file = null;
		DataInputStream dis = null;
		RecordStore recordStore = null;
		try {
            file = (FileConnection) Connector.open("file://" + archive.getString(), Connector.READ);
			dis = file.openDataInputStream();
            
			// A file without the signature restores nothing; the streams are closed and the
			// application exits as after success.
			if (dis.readInt() == 0x524D5300) {
				int recordStoreNumber = dis.readInt();
				for (int i = 0; i < recordStoreNumber; i++) {
					// имя recordStore
					String name = dis.readUTF();
					try {
						// The store is deleted first so the recreated one hands out IDs from 1
						// again; the exception when no such store exists is ignored.
						RecordStore.deleteRecordStore(name);
					} catch (Exception e) {
					}
					recordStore = RecordStore.openRecordStore(name, true);
					// следующий идентификатор записи в recordStore
					int recordNumber = dis.readInt();
					for (int j = 1; j < recordNumber; j++) {
						// номер записи
						int recordID = dis.readInt();
						// признак того, что запись существует
						char mark = dis.readChar();
                        // Each entry adds a record, so the new store's IDs advance 1, 2, 3 in step
                        // with the saved IDs, and '-' entries are deleted again to recreate the
                        // gaps. Entries 1 '+', 2 '-', 3 '+' give records 1 and 3, with 2 deleted.
                        int realRecordID = recordStore.addRecord(null, 0, 0);
						if (mark == '+') {
							int length = dis.readInt();
							byte data[] = new byte[length];
							dis.readFully(data);
                            // The data overwrite the empty record just added under the same ID.
                            recordStore.setRecord(realRecordID, data, 0, data.length);
						} else {
                            recordStore.deleteRecord(realRecordID);
                        }
					}
					recordStore.closeRecordStore();
				}
			}
			dis.close();
            file.close();
            quitApp();
		} catch (Exception e) {
			// As in store, what the failure left open is closed, so a later restore can delete
			// the store.
			try {
				file.close();
				dis.close();
				recordStore.closeRecordStore();
			} catch (Exception x) {
			}
            Alert alert = new Alert("Исключение:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString(e.getMessage());
            display.setCurrent(alert, form);
		}
	}
}
