/*
 * Runs a MIDlet file browser. The constructor and startApp build the display, load the icons and
 * show a three-line menu; user actions then arrive through commandAction or select(). Slow work is
 * handed to run() on a new thread, with the mode field choosing the job, so mode must be set
 * before each thread starts, and ready blocks a second selection until the job ends. Folder
 * listings are built by showCurrDir into the shared browser screen. Each step into a folder pushes
 * the folder name and then a snapshot of lines, icons, title and cursor onto history, which back()
 * pops in reverse order.
 */
package chen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FileManager extends MIDlet implements Runnable, CommandListener {

	/**
	 * Index order matters: ChoiceGroup index 0 is a file and any other index is a folder, as
	 * tested in run() mode 5.
	 */
	final private String[] typeNames={"Файл","Папка"};
	/**
	 * Path relative to rootUrl, ending in a slash for folders; "/" means the root list is shown,
	 * and names are appended to it when entering a folder.
	 */
	public static String currDirName;// Текущая папка
	private boolean navigated;// Сигнал перехода в каталог
	private String rootUrl="file:///";// Префикс URL файлов
	private Command okCommand=new Command("Ок",Command.OK,1),// Ок.
	backCommand=new Command("Назад",Command.BACK,2),confirmCommand=new Command("Ок",Command.SCREEN,3),renameCommand=new Command("Изменить имя",Command.SCREEN,3);// Переименовать
	private TextField nameField; 
	private ChoiceGroup typeChoice;
	private Image[] icons;
	public static Display display;
	public static HistoryScreen browser;

	public static MessageScreen alerts;
	/**
	 * Job code read by run(): 1 select, 2 refresh, 4 rename, 5 create, 6 properties; it must be
	 * set before the thread starts.
	 */
	private int mode;
	/**
	 * Holds, per step into a folder, the previous folder name and then the lines, icons, title and
	 * cursor pushed by pushState; back() pops them in reverse.
	 */
	private Stack history;
	/**
	 * When true, showCurrDir redraws the same folder without pushing history; it is reset at the
	 * end of showCurrDir.
	 */
	private static boolean refreshing;// Перезагрузка
	/**
	 * Guard against overlapping selections: select() clears it, and run() or showCurrDir set it
	 * again when the job finishes.
	 */
	static boolean ready;


	static MainCanvas listCanvas;
	/**
	 * Cache of sorted root names, filled on the first root listing so later visits skip
	 * FileSystemRegistry.
	 */
	private String[] rootNames;
	/**
	 * Suffix test on file names only; the empty string keeps every file, since endsWith("") is
	 * true.
	 */
	private String filter="";// Фильтр расширения файлов
	public static FileManager instance;

	public FileManager() {

		display=Display.getDisplay(this);
		alerts=new MessageScreen("","");
		

		listCanvas=new MainCanvas(alerts);
		display.setCurrent(listCanvas);
		currDirName="";

		refreshing=false;
		history=new Stack();

		// Fresh shared connection tables keyed by full URL, used by FileStore and by the delete
		// methods here.
		FileStore.readConnections=new Hashtable();
		FileStore.writeConnections=new Hashtable();

		instance=this;
	}

	// Обязательно, переопределенный метод из MIDlet	  
	public void startApp() {

		try{

			// Icons and colours are set up only on the first start; later calls just rebuild the
			// menu.
			if(icons==null)// Иконки ещё не загружены
			{

				HistoryScreen.colorNormal=0;
				HistoryScreen.colorText=0xE55800;
				HistoryScreen.colorHighlight=0x1C7A1E;
				HistoryScreen.colorHeader=0x90A0F6;

				MainCanvas.font=Font.getFont(Font.FONT_STATIC_TEXT);
				HistoryScreen.icons=new Image[12 ];
				// The resource holds all the images back to back, so the whole stream is read and
				// cut by the sizes table.
				InputStream r=MainCanvas.font.getClass().getResourceAsStream("/chen/z");

				final int[] sizes={396,476,297,464,485,288,190,399,583,299,888};// Размеры изображений в ресурсе

				try{

					byte[] bb=new byte[r.available()];// Весь ресурс целиком
					r.read(bb,0,bb.length);
					r.close();// Закрыть поток

					int start=0,i;

					// Fills all slots but the last; each image begins where the previous one
					// ended.
					for(i=0;i<HistoryScreen.icons.length-1;i++)// Ресурс содержит изображения подряд
					{

						try{

							HistoryScreen.icons[i]=Image.createImage(bb,start,sizes[i]);

						}
						catch(Exception ex){

							// A blank 16x16 image stands in for an image that fails to decode, so
							// the list still has an icon to draw.
							HistoryScreen.icons[i]=Image.createImage(16,16);

						}

						// The offset advances even after a failed decode, so the images that
						// follow stay aligned.
						start+=sizes[i];

					}

				}
				catch(IOException ex){

					alerts.showMessage( "Ошибка",ex.getMessage());

				}

				// Order follows typeNames: icon 6 for a file, icon 5 for a folder.
				icons=new Image[]{HistoryScreen.icons[6], HistoryScreen.icons[5]};// Иконки файла и папки

			}

			if(browser==null)// если браузер пустой 
			{

				browser=new HistoryScreen( "Меню");
				browser.menu=new FileMenu(this);

			}
			else
			{

				// Reusing the screen: clearing lineTotal drops the old lines before the menu is
				// added again.
				browser.lineTotal=0;
				browser.setTitle("Меню");

			}

			// Text starts past the wider of the folder and file icons.
			browser.textX=Math.max(HistoryScreen.icons[5].getWidth()+1,HistoryScreen.icons[6].getWidth());

			browser.addLine("Файл",9);
			browser.addLine("rms",9);
			browser.addLine("Выход",9);
			ready=true;
			listCanvas.repaint();

		}

		catch(Exception ex){}

	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

		browser=null;
		display=null;

		notifyDestroyed();

	}

	public void commandAction(Command c,Displayable d) {
		// The title check ties this OK to the form built by createFile.
		if (c==okCommand && d.getTitle().equals("Новый"))// Создание нового файла
		{

			mode=5;
			new Thread(this).start();

		}

		if (c==backCommand) {

			MainCanvas.currentScreen=browser;
			display.setCurrent(listCanvas);

		}
		if (c==renameCommand) {

			// On the menu or root list there is no entry to rename, so the form just closes.
			if (browser.title.equals("Меню") || browser.title.equals("Выбрать"))// Режим изменения имени недействителен 
			{

				MainCanvas.currentScreen=browser;
				display.setCurrent(listCanvas);

			}
			else// Переименовать
			{

				mode=4;
				new Thread(this).start();

			}

		}
		if (c==confirmCommand) {// Фильтр

			filter=nameField.getString();
			MainCanvas.currentScreen=browser;
			display.setCurrent(listCanvas);
			// Only a folder listing uses the filter, so only there is it rebuilt.
			if (!browser.title.equals("Меню") && !browser.title.equals("Выбрать"))
				fresh();

		}
	}

	 public void select() {// Обработка выбора строки в отдельном потоке

	 if(ready)
	 {

	 ready=false;
	 mode=1;
	 new Thread(this).start();

	 }

	 }

	public boolean executeDelete()// Удаление выбранного файла или папки
	{
		String r=browser.lines[browser.selectedLine-1];
		if(!r.equals("В"))// Строка возврата не удаляется
		{
			// A trailing slash marks a folder in listings from FileConnection.list.
			if(r.endsWith("/"))// Папка или файл
				return deleteEntry(r);
				else
				return deleteFile(r);
		}
		else
			return false;

	}


	private boolean deleteEntry(String entryName) {

		try{

			// A cached read connection for this URL is checked for contents, closed and dropped
			// from the table before the write connection deletes the folder.
			if(FileStore.readConnections.containsKey(rootUrl+currDirName+entryName))// Папка уже открыта
			{

				FileConnection fc=(FileConnection)FileStore.readConnections.get(rootUrl+currDirName+entryName);

				// The true argument also lists hidden entries, so a folder holding only hidden
				// files counts as not empty.
				if(fc.list("*",true).hasMoreElements())// Папка не пуста
				{

					alerts.showMessage("Ошибка","Выбрать папку:"+entryName);
					return false;

				}

				fc.close();

				FileStore.readConnections.remove(rootUrl+currDirName+entryName);

			}

			FileConnection fd;
			fd=FileStore.openWriteConnection(rootUrl+currDirName+entryName);
			fd.delete();//  Удаление папки 
			return true;

		}
		catch(IOException ex){

			alerts.showMessage("Ошибка","Выбрать папку:"+entryName);
			return false;

		}

	}


	public void showCurrDir() {

		Enumeration list=null;// Корни файловой системы
		FileConnection fd=null;
		int dir=0;

		try{

			// Root mode: the lines are the file-system roots, without a back line.
			if("/".equals(currDirName))// Список корней
			{

				if(rootNames==null)// Корни ещё не кэшированы
				{

					try{

						list=FileSystemRegistry.listRoots();
					}
					catch (SecurityException e){

						alerts.showMessage("Ошибка","Допускается ошибка"+e);
						return;

					}
					catch (Exception ex){

						// On failure the folder name pushed by run() is popped back, unless this
						// is a refresh, which pushed none.
						if(!refreshing)
						currDirName=( String)history.pop();// Вернуть прежний каталог
						return;

					}

				}

				// The snapshot is taken before lineTotal is cleared, so it holds the screen being
				// left.
				if(!refreshing)// Сохранить состояние для возврата
				pushState();

				browser.lineTotal=0;

				if(rootNames==null)
				{

					while(list.hasMoreElements())
					browser.addLine((String)list.nextElement(),0);
					try{

						browser.sortLines(0, browser.lineTotal);

					}
					catch(Exception ex){}

					rootNames=new String[browser.lineTotal];
					// Copies the first lineTotal entries, which sortLines has just put in order.
					System.arraycopy(browser.lines, 0,rootNames, 0,rootNames.length);// Кэшировать имена корней

				}
				else
				{

					for(int i=0; i<rootNames.length;i++)
					browser.addLine(rootNames[i],0);

				}

				browser.title="Выбрать";// Режим выбора корня

			}
			else// Если не корневой каталог
			{

				fd=FileStore.openReadConnection(rootUrl+currDirName);
				if(fd!=null)
				{

					if(!refreshing)
					pushState();// Состояние сохраняется для возврата

					browser.lineTotal=0;// новая загрузка 
					browser.addLine("В",2);// Для возврата к предыдущему  

					dir=addEntries(fd.list("*",true),true);// Сначала папки

					try{

						browser.sortLines(1, browser.lineTotal);// Сортировка папок без строки возврата

					}
					catch(Exception ex){}

					// A second listing is taken because the first Enumeration was used up by the
					// folder pass.
					addEntries(fd.list("*",true),false);// Затем файлы

					try{

						browser.sortLines(dir+1, browser.lineTotal);

					}
					catch(Exception ex){ex.printStackTrace();}

					browser.title=(currDirName);

				}

				else if(!refreshing)
				{

					// Opening failed, so the name pushed by run() is popped to stay in the old
					// folder.
					currDirName=( String)history.pop();// Вернуть прежний каталог

				}

			}

			// The cursor is reset only after a folder was opened; the root list keeps its previous
			// cursor.
			if(fd!=null)
			{

				browser.cursorRow= 1;
				browser.selectedLine= 1;

			}

			listCanvas.repaint();

			MainCanvas.currentScreen=browser;

		}catch(SecurityException se){alerts.showMessage("Ошибка",se.getMessage());}
		catch(IOException se){alerts.showMessage("Ошибка",se.getMessage());}

		refreshing=false;
		ready=true;

	}

	/**
	 * Each call walks the whole Enumeration, keeping only folders or only files, and returns how
	 * many lines it added.
	 */
	private int addEntries(Enumeration list,boolean isDir) {// Добавляет папки или файлы, возвращает их число

		int dir=0;
		String element;

		if(isDir)
		{

			while(list.hasMoreElements())
			{

				element=(String)list.nextElement();
				if (element.charAt(element.length()-1)=='/')// Папка
				{

					browser.addLine(element,5);
					dir++;

				}

			}

		}
		else
		{

			while(list.hasMoreElements())
			{

				element=(String)list.nextElement();
				// Example: with filter ".txt", "a.txt" is listed and "a.png" is skipped.
				if (element.charAt(element.length()-1)!='/' && element.endsWith(filter))// Файл с расширением фильтра
				{

					dir++;

					// Files get their icon from the extension key; an unmatched key, including -1
					// for a name without a dot, gets icon 6.
					switch(extensionKey(element))// Иконка по ключу расширения
					{

						case 9801:
						case 10816:
						case 22285:
						case 30645:
						case 34889:
						case 41312:
						case 43978:
							browser.addLine(element,7);
							break;
						case 23098:
						case 27026:
						case 28619:
						case 32906:
						case 37494:
						case 37917:
							browser.addLine(element,1);
							break;
						case 32038:
						case 34389:
						case 35034:
						case 35253:
						case 35697:
							browser.addLine(element,3);
							break;
						case 33641:
						case 38453:
							browser.addLine(element,8);
							break;
						case 35401:
							browser.addLine(element,4);
							break;
						default:
							browser.addLine(element,6);

					}

				}

			}

		}

		return dir;

	}

	// Сумма квадратов байтов расширения; -1 без точки, 0 для расширений длиннее 5 символов
	private static int extensionKey(String ss) {

		// Worked example: "x.AB" lowercases to "ab", and 97*97+98*98 gives 19013.
		int p=ss.lastIndexOf('.');
		byte[] tt = null;
		if (p>-1)
		{

			try{

				tt=ss.toLowerCase().substring(p+ 1).getBytes("Utf-8");

			}
			catch(Exception ex){}

			// p is reused as the sum, so an extension of six or more bytes yields 0.
			p=0;
			if(tt.length<6)
			{

				for(int i=0;i<tt.length;i++)
				p+=tt[i]*tt[i];

			}

		}

		return p;

	}

	private void pushState() {//  Отвечает за сохранение состояния 

		// Only the first lineTotal entries are copied, so later edits to the browser arrays do not
		// change the snapshot.
		String[] lines=new String[browser.lineTotal];
		int[] icons=new int[lines.length];
		int[] cursor=new int[]{ browser.selectedLine, browser.cursorRow};

		System.arraycopy(browser.lines, 0, lines, 0, lines.length);
		System.arraycopy(browser.lineIcons, 0,icons, 0, icons.length);

		// Push order lines, icons, title, cursor must match back(), which pops cursor first and
		// lines last.
		history.push(lines);
		history.push(icons);
		history.push( browser.title);
		history.push(cursor);

	}


	private boolean deleteFile(final String fileName) {//Удаление файлов

		FileConnection fd;

		try{

			// The write connection is opened first, then any cached read connection for the same
			// URL is closed and removed before delete.
			fd=FileStore.openWriteConnection(rootUrl+currDirName+fileName);

			if(FileStore.readConnections.containsKey(rootUrl+currDirName+fileName))
			{

				((FileConnection)FileStore.readConnections.get(rootUrl+currDirName+fileName)).close();
				FileStore.readConnections.remove(rootUrl+currDirName+fileName);

			}

			fd.delete();
			return true;

		}
		catch(Exception ex){

			alerts.showMessage("Ошибка !","Удалений нет!"+ex.getMessage());
			return false;

		}

	}

	/** Форма создания файла или папки */
	public void createFile() {
		Form frm=new Form("Новый");
		nameField= new TextField("Имя файла",null,256,TextField.ANY);
		// The two icons line up with typeNames, giving the file and folder choices their pictures.
		typeChoice= new ChoiceGroup("Тип", Choice.EXCLUSIVE, typeNames, icons);
		frm.append(nameField);
		frm.append(typeChoice);
		frm.addCommand(okCommand);// Ок.
		frm.addCommand(backCommand);// Назад
		frm.setCommandListener(this);// Обработчик команд
		display.setCurrent(frm);
	}

	public void back() {
		navigated=false;

		if( browser.title.equals("Меню"))
			return;

		// Leaving the root list rebuilds the menu rather than popping history.
		if( browser.title.equals("Выбрать"))
		{

			startApp();
			return;

		}

		browser.cursorRow= 1;
		browser.selectedLine= 1;

		int[] cursor;
		try{

			// Pops the four snapshot items in reverse of pushState, then the folder name pushed by
			// run().
			cursor=(int[])history.pop();
			browser.selectedLine=cursor[0];

			browser.cursorRow=cursor[1];
			browser.title=(String) history.pop();
			int[] lineIcons=(int[])history.pop();
			System.arraycopy(lineIcons, 0, browser.lineIcons, 0, lineIcons.length);

			// The icon array's length is used as the line count, since both were copied with the
			// same length.
			System.arraycopy(history.pop(), 0,browser.lines, 0,lineIcons.length);

			currDirName=(String)history.pop();
			browser.lineTotal=lineIcons.length;// количество строк 

			browser.lineCapacity=browser.lineTotal-1;

			listCanvas.repaint();

		}

		catch(Exception ex){

			alerts.showMessage( null,ex.getMessage());

		}

	}

	public void showFilter(){

		Form frm=new Form("Тип свойства");
		// Input is limited to 16 characters and used as a file-name suffix.
		nameField= new TextField("Выберите(.txt,.png):",null,16,TextField.ANY);
		frm.append(nameField);
		frm.addCommand(confirmCommand);
		frm.addCommand(backCommand);
		frm.setCommandListener(this);
		display.setCurrent(frm);

	}

	public void run() {

		// Read on the worker thread; a null line falls back to "/".
		String objName=browser.lines[browser.selectedLine-1];
		if(objName==null)
			objName="/";
		
		switch (mode) {

			case 1:// Выбор

				// A selected line whose icon index is 3 is handled as a back step.
				if(browser.lineIcons[browser.selectedLine-1]==3)
				{

					back();

				}
				else if( browser.title.equals("Меню"))
				{

					switch( browser.selectedLine){

						case 1:// Файлы

							currDirName = "/";
							showCurrDir();
							break;
						case 2:// RMS
							// The RMS screen is created on first use and refreshed on each visit.
							if( ((FileMenu)browser.menu).rmsScreen == null)
							{

								((FileMenu)browser.menu).rmsScreen = new RmsScreen(browser);

							}
							((FileMenu)browser.menu).rmsScreen .refresh();
							break;

						case 3: // Выход 
							destroyApp(false);
							break;

					}

				}
				else if(objName.endsWith("/")) // Переход в папку
				{

					// Pushed before showCurrDir adds its snapshot, so back() finds the name under
					// the four snapshot items.
					history.push(currDirName);// Сохранить имя 

					if (currDirName.equals("/"))
					{

						// From the root list the selected root name becomes the whole path instead
						// of being appended.
						currDirName = objName;

					}
					else {

						currDirName = currDirName+objName;

					}

					if(!navigated)
					{

						navigated=true;

					}

					if(currDirName.equals("/"))
					{

						browser.setTitle("Выбрать");
					}

					showCurrDir();

				}
				else// Открыть файл в редакторе
				{
					// The file is opened in an editor bound to this browser, loaded with up to
					// 512000 bytes read from offset 0.
					FileEditor fe = new FileEditor("file:///" + currDirName+browser.lines[browser.selectedLine-1],browser,false);
					fe.loadData(FileStore.readFile("file:///" +currDirName+browser.lines[browser.selectedLine-1],0,512000), 0, 0);
					MainCanvas.currentScreen = fe;
				}

				break;
			case 2:

				showCurrDir();
			break;
			case 4:// Переименование

				String newName=nameField.getString();
				if (newName!=null && !newName.equals(""))
				{

					try{

						// The connection is closed in finally even if rename throws, then the
						// folder is listed again.
						FileConnection fc=(FileConnection) Connector.open(rootUrl+currDirName+browser.lines[browser.selectedLine-1],Connector.WRITE);
						try{
							fc.rename(newName);
						}
						finally{
							fc.close();
						}
						fresh();
						display.setCurrent( listCanvas);

					}

					catch(IOException ex){

						alerts.showMessage( "Ошибка",newName+ex.getMessage());

					}

				}
				else
					alerts.showMessage("Ошибка !","Имя файла не может быть пустым");

				break;
			case 5:// Новый файл
							
			if((newName=nameField.getString())!=null && !newName.equals(""))
			{

				// Index 0 in typeChoice is a file, so any other index makes a folder.
				boolean dir= typeChoice.getSelectedIndex()!=0;// Папка 

				try{

					FileConnection fd= (FileConnection) Connector.open(rootUrl+currDirName+newName,Connector.WRITE);
					if(dir)
						fd.mkdir();// новая папка 
					else
						fd.create(); // Новый файл 
					fd.close();
					// The new line is appended at the end without resorting; a later refresh puts
					// it in order.
					browser.addLine(dir?newName+"/":newName,dir?5:6);
					MainCanvas.currentScreen=browser ;
					display.setCurrent( listCanvas);

				}
				catch(Exception ex){

					alerts.showMessage("Ошибка !","Новый"+newName+"Ошибка!"+ex.getMessage());

				}

			}
			else
				alerts.showMessage("Ошибка !","Имя файла не может быть пустым");

			break;
			case 6:// Свойства

				try{

					if(browser.lineIcons[browser.selectedLine-1]==3 || browser.title.equals("Меню"))
						return;
					FileConnection fi=FileStore.openReadConnection(rootUrl+currDirName+objName);
					if(!fi.exists())

						throw new Exception("Файл не найден");

					StringBuffer info=new StringBuffer();

					info.append("Расположение:"+currDirName);
					// directorySize(true) also counts hidden files.
					info.append("Размер:"+(fi.isDirectory()? fi.directorySize(true):fi.fileSize())+"Байт");
					Calendar cl= Calendar.getInstance();
					cl.setTime(new Date(fi.lastModified()));//  Время последнего изменения
					info.append("Дата и время:"+cl.get(Calendar.YEAR)+"Год");
					// Calendar.MONTH counts from 0, so one is added.
					info.append(cl.get(Calendar.MONTH)+1+"Месяц");
					info.append(cl.get(Calendar.DATE)+"Дата");
					info.append(" "+cl.get(Calendar.HOUR_OF_DAY));
					info.append(":"+cl.get(Calendar.MINUTE));
					info.append(":"+cl.get(Calendar.SECOND));

					alerts.show("Инфо:"+objName,info.toString(),20);
				}
				catch(Exception ex){

					alerts.showMessage("Инфо","Нет открытия!"+ex.getMessage());

				}

				break;
		}

		// Reopens select() once the job is done.
		ready=true;

	}

	final void   showRename() {// Форма переименования

		Form frm=new Form("Изменить имя");
		// The field starts with the selected name, so a folder keeps its trailing slash unless the
		// user edits it.
		nameField= new TextField("Имя файла",browser.lines[browser.selectedLine-1],256,TextField.ANY);
		frm.append(nameField);
		frm.addCommand(renameCommand);// Подтверждение
		frm.addCommand(backCommand);
		frm.setCommandListener(this);
		display.setCurrent(frm);
	}

	public void fresh() {// Обновить текущий каталог

		mode=2;
		// Redraws the current folder through mode 2 without adding a history entry.
		refreshing=true;// Обновление переключатель включен 
		new Thread(this).start();

	}

	public void showProperties() {// Показать свойства

		// Properties are read on the worker thread through mode 6.
		mode=6;
		new Thread(this).start();

	}


}
