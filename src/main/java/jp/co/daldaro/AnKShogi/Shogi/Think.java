/*
 * Finds a shogi move on a background thread, either through a native engine library or by posting
 * the position to a remote HTTP service, and lets the caller fetch the move by polling. Each start
 * method copies the 95-byte position and its parameters into shared fields, sets running, and
 * starts a thread; that thread writes result and then clears running. The remote path builds a
 * little-endian request with an 8-byte header and posts it, and parseResponse accepts only a
 * 16-byte reply with the matching header, code 2 and size 16. Callers wait for isRunning to return
 * false before calling getResult; on the remote path -1 means failure.
 */
package jp.co.daldaro.AnKShogi.Shogi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import jp.co.daldaro.AnKShogi.AppUtils;

public class Think {
	//////////////////////////////////////////////
	//   ローカル思考用
	//////////////////////////////////////////////
	static {
		// Runs once when the class is initialized, so the native methods below are bound before
		// any Think is built.
		System.loadLibrary( "Think" );
	}
	private native static
	void    initEngine();
	private native static
	int     thinkEngine( byte[] board, int side, int level, int count );
	//////////////////////////////////////////////
	//   リモート思考用
	//////////////////////////////////////////////
	private int thinkRemote() {
		byte [] senddata;
		
		//局面から送信データ作成
		if ( fourDanMode == 0  ){	//リモート Lv300
			senddata = this.buildLv300Request();
		} else {
			//リモート 4段
			senddata = this.buildDan4Request();
		}
			
		// A builder returns null when writing failed; -1 is the same failure value parseResponse
		// uses.
		if ( senddata == null ) {
			return -1;
		}

		AppUtils.logDebug("+++++++++++++++++++++++");
		String log = "";
		// Prints each byte as two hex digits from its high and low nibble, so -1 (0xFF) prints as
		// "ff ", and flushes a line after every 16 bytes (i = 15, 31, ...).
		for( int i=0; i< senddata.length; i++ ){
			log +=  Integer.toHexString((senddata[i] & 0xF0) >> 4) + 
					 Integer.toHexString( senddata[i] & 0x0F ) + " ";
			if (i % 16 >= 15) {
				AppUtils.logDebug(log);
				log = "";
			}
		}
		AppUtils.logDebug(log);
		AppUtils.logDebug("+++++++++++++++++++++++");
	   
	   byte [] result = null;
	   try {
		   if ( fourDanMode == 0 ) {
		   		//リモート Lv300用 CGIに送信
			   result = AppUtils.httpFetch(
					   "http://think.example/cgi-bin/ankshogi_ausp/think.cgi", senddata);
			} else {
				//リモート 4段用 CGIに送信
				result = AppUtils.httpFetch(
						"http://think.example/cgi-bin/ankshogi_ausp/think_4dan.cgi", senddata);
				
			}
	   	} catch(Exception ex) {
	   		// A network error gives -1 without reaching parseResponse.
	   		return -1;
	   	}

	   System.out.println("-----------------------");
	   for( int i=0; i< result.length; i++ ){
		  System.out.print( Integer.toHexString((result[i] & 0xF0) >> 4) + 
				  			 Integer.toHexString( result[i] & 0x0F ) + " ");
		  if (i % 16 >= 15) {  System.out.println(""); }
	   }
	   System.out.println("\n-----------------------");

	   //レスポンスを解析
	   return parseResponse( result );
	}
	
	//リモート思考CGIからのレスポンスを解析
		private int parseResponse( byte [] result ){
			int bestMove = -1;
			char [] header = fourDanMode == 0 ? shipHeader: shutHeader;
			// 16 bytes are 8 header, 2 response code, 2 size and 4 move bytes; any other length is
			// rejected before reading.
			if ( result.length != 16 ) {
				return bestMove;
			}
			
			ByteArrayInputStream bis = null;
			DataInputStream in = null;
			try{
				bis = new ByteArrayInputStream(result);
				in = new DataInputStream(bis);
				//1. チェック ヘッダ
				for (int i = 0; i < header.length; i ++ ){
					byte h = in.readByte();
					// Header chars are ASCII, so comparing the signed byte with the char works.
					if ( h !=  (header[i] )){
						return bestMove;
					}
				}
				
				//2. チェック レスポンスコード
				int responseCode = AppUtils.readShortLE(in); 
				if (  responseCode != 2 ){
					return bestMove;
				}
				
				//3. チェック　サイズ
				short size = AppUtils.readShortLE(in);
				if ( size !=  16 ){
					return bestMove;
				}
				
				//4. BestMoveを取り出す。
				bestMove =  AppUtils.readIntLE(in);
				
			
			}catch(Exception e){
				e.printStackTrace();
				AppUtils.logError(e.toString());
			} finally {
				// Each close sits in its own try, so a failure in one still lets the other run.
				try{ in.close(); } catch ( Exception ex ) {}
				try{ bis.close(); } catch ( Exception ex ) {}
			}
			
			return bestMove;
		}
		
	//4段モード用ヘッダ
	private final static char [] shutHeader = new char [] {'S','H','U','T','0','1','0','0'};
	//Lv300用ヘッダ
	private final static char [] shipHeader = new char [] {'S','H','I','P','0','1','0','0'};
	
	/**
	* 4段用-リモート思考のためにサーバに送るデータを作成
	*/
	private byte[] buildDan4Request () {
		 byte[ ] senddata = null;
		 DataOutputStream out = null;
		 ByteArrayOutputStream bos = null;
		 
		 AppUtils.logInfo(this.toString()+"::create_senddata_4dan");
		 AppUtils.logDebug("teban = " + side + ", thinkType = " + thinkType  + ", level = " + level );
		 try {
			 //リモート 4段用のデータを作成
			 bos = new ByteArrayOutputStream();
			 out = new DataOutputStream(bos);
			 // writeByte keeps the low 8 bits of each char, which is the whole ASCII code.
			 for ( int i = 0; i < shutHeader.length; i++){
				 out.writeByte(shutHeader[i]);
			 }
			 //ver
			 AppUtils.writeShortLE(out, (short)1);
			 //size
			 AppUtils.writeShortLE(out, (short)110);
			 //template + pieceBox
			 for (int i = 0; i < 95 ; i++){
				 // Only the first 95 bytes of the board are sent, which is its full length.
				 out.writeByte(board[i]);
			 }
			 //手番
			 out.writeByte(side);
			 //thinkType
			 out.writeByte(thinkType);
			 //level
			 out.writeByte(level);
			 out.flush();
			 senddata = bos.toByteArray();
		    } catch ( Exception ex ) {
		    	ex.printStackTrace();
					AppUtils.logError(ex.toString());
		    } finally {
				try{ out.close(); } catch ( Exception ex ) {}
				try{ bos.close(); } catch ( Exception ex ) {}
			}	
		 return senddata;
	}
	
	
	/**
	* Lv300-リモート思考のためにサーバに送るデータを作成
	*/
	private byte[] buildLv300Request () {
		 byte[ ] senddata = null;		 
		 AppUtils.logInfo(this.toString()+"::create_senddata_lv300");
		 AppUtils.logDebug("teban = " + side + ", level = " + level  + ", tesu = " + moveCount );
		 
		 DataOutputStream out = null;
		 ByteArrayOutputStream bos = null;
		try {
			//リモート Lv300用のデータを作成
			 bos = new ByteArrayOutputStream();
			 out = new DataOutputStream(bos);
			 for ( int i = 0; i < shipHeader.length; i++){
				 out.writeByte(shipHeader[i]);
			 }
			 //ver
			 AppUtils.writeShortLE(out, (short)1);
			 //size
			 AppUtils.writeShortLE(out, (short)112);
			 //template + pieceBox
			 for (int i = 0; i < 95 ; i++){
				 out.writeByte(board[i]);
			 }
			 //手番
			 out.writeByte(side);
			 //level
			 AppUtils.writeShortLE(out, (short)level);
			 //手数
			 AppUtils.writeShortLE(out, (short)moveCount);
			 out.flush();
			 senddata = bos.toByteArray();
		  
		} catch ( Exception ex ) {
			ex.printStackTrace();
			AppUtils.logError(ex.toString());
		} finally {
			try{ out.close(); } catch ( Exception ex ) {}
			try{ bos.close(); } catch ( Exception ex ) {}
		}	
		return senddata;
	}
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	public Think() {
		// Every new instance calls the native initializer again.
		initEngine();
	}
	
	// エンジンへ渡すPOジション
	private byte[] board = new byte[95];
	private int side = 0;
	private int level = 1;
	private int moveCount = 0;
	private volatile boolean running = false;
	/**
	 * The worker thread writes this before clearing running: 0 while searching, a move or -1
	 * afterwards.
	 */
	private int result;
	private int fourDanMode = 0;
	private int thinkType = 0;	
	
	// 次の手を返します
	public int getResult() {
		return result;
	}
	
	// 思考開始(ローカル)
	// (*) この関数はすぐに返ります。
	//		思考終了は isRunningを監視すてください。
	//		その後、getResultで思考結果を取得できます。
	public void startThink( byte[] board, int side, int level,int count ) {
		
	    System.arraycopy(board, 0, this.board, 0, this.board.length);
		this.side = side;
		this.level = level;
		this.moveCount = count;
		
		// running is set before the thread starts, so a caller polling isRunning right after this
		// call never sees false too early. It is volatile, so a caller that sees false also sees
		// the result written before it.
		this.running = true;
		// Reset before the thread starts, so an earlier move is not returned for the new search.
		this.result = 0;
		new Thread ( new Runnable() {
			public void run() {
				// Inside the Runnable, this is the Runnable, so the log names it rather than the
				// Think object.
				AppUtils.logInfo(this.toString()+"::run");
				result = thinkEngine(Think.this.board,
										Think.this.side,
										Think.this.level,
										Think.this.moveCount);
				running = false;
			}
		} ).start();
	}
	
	// 思考開始(リモート)
	public void startThinkRemote ( byte[] board, int side, int level , int count, int thinkType , int fourDanMode) {
		AppUtils.logInfo(this.toString()+"::thinkStart_4dan");
		 System.arraycopy( board, 0, 
				 			this.board, 0,
				 this.board.length);
		 
		this.side		= side;
		this.level		= level;
		this.moveCount	= count;
		this.thinkType  = thinkType;
		
		this.running	= true;
		this.result		= 0;
		// Set before the thread starts, because thinkRemote reads it to choose both the request
		// format and the endpoint.
		this.fourDanMode = fourDanMode;
		
		new Thread ( new Runnable() {
			public void run() {
				AppUtils.logInfo(this.toString()+"::run");
				result = Think.this.thinkRemote();
				running = false;
			}
		} ).start();
	}
	
	
	public void  startThinkAuto ( byte[] board, int side, int level , int count, int mode, int fourDanMode, int thinkType ){
		// A mode of 0 runs locally and any other value runs remotely; thinkType and fourDanMode
		// matter only on the remote path.
		if ( mode == 0 ){	//ローカル思考
			startThink ( board,side,level,count);
		} else {	//リモート思考
			startThinkRemote (board,side,level,count,thinkType,fourDanMode);
		}
	}
	
	
	// 思考中かどうかを返します
	public boolean isRunning() {
		// Because running is volatile, a caller that reads false here also sees the result written
		// before it.
		return running;
	}
}
