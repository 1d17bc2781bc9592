package it.valsavik.ambrogiocore.library.robot.programmer.memory;

import android.content.Context;
import android.util.Log;

import it.valsavik.ambrogiocore.R;
import it.valsavik.ambrogiocore.library.communication.Client;
import it.valsavik.ambrogiocore.library.robot.programmer.Programmer;
import it.valsavik.ambrogiocore.library.robot.programmer.SRecordImage;

import java.util.Arrays;
import java.util.List;

public class RobotRecognizer extends Programmer {
    private static final String TAG = "RCN";
    private List<Byte> bootids = Arrays.asList( (byte)0x62, (byte)0x80, (byte)0xa4, (byte)0xc2, (byte)0xcb);

    public RobotRecognizer(Client client, Context context) {
        super(client, context);
    }

    
    /**
     * Writes the recognised id into id[0], so id needs at least one element. Returns true only
     * when the first polled id is in bootids. Otherwise id[0] gets whatever pollAndCheckId left in
     * programid, which starts at 0.
     */
    public boolean getProgramId(byte [] id) {
    	boolean isInBoot = false;
    	// accendo il doppio servizio per andare in boot
    	client.setService((byte) 0x80);
    	// eseguo un intero reset
    	runApplication(false, 1);
    	
    	// chiedo l'id
    	byte [] programid = new byte[] {0};
    	if (pollAndCheckId(bootids, programid)) {
    		isInBoot = true;
    		Log.d(TAG, String.format("L'id %02x è presente nella lista dei boot", programid[0]));
        	// Each boot id from 0x80 to 0xc2 loads a kernel to read the real id. If that fails,
        	// programid[0] becomes 0.
        	switch (programid[0]) {
        	// devo interrogare il robot   
        	case (byte)0x80: // AM2000
        	case (byte)0x62: // AM2000
        		programid[0] = recognize("kernels/am2000/programid.a37");
        		break;
        	case (byte)0xa4: // AM3000
        		programid[0] = recognize("kernels/am3000/programid.mot");
        		break;
        	case (byte)0xc2: // nautilus
        		programid[0] = recognize("kernels/nautilus/programid.mot");
        		break;
        	case (byte)0xcb:
        		// This boot id gets a fixed id with no kernel load and no extra reset.
        		programid[0] = (byte) 0xCD; // id fisso, senza interrogare il robot
        		break;
        	}
    	} else {
    		Log.d(TAG, String.format("L'id %02x non è presente nella lista dei boot", programid[0]));
    	}

        Log.d(TAG, String.format("programid = 0x%02x", programid[0]));
    	// This remap runs whether or not the robot was in boot.
    	if (context.getResources().getString(R.string.database).equalsIgnoreCase("wolf") && programid[0] == (byte) 0x08) {
    		// se l'id è 08 lo forzo al valore che utilizziamo per le wolf
    		programid[0] = (byte) 0x1e;
    	}
    	
    	// memorizzo l'id riconosciuto
        id[0] = programid[0];
        return isInBoot;
    }

    /**
     * The top byte of the version is the program id and the low 16 bits are the revision. Example:
     * 0x1E000203 gives id 0x1e and revision 0x0203 = 515. Returns 0 when the id is a boot id.
     */
    public int getRevision() {
    	int version = getVersion(5);
    	byte programid = (byte) ((version>>24)&0xff);
    	// se sono in boot ritorno 0, altrimenti ritorno la revisione
    	if (bootids.contains(programid)) {
    		return 0;
    	} else {
    		return version & 0x0000ffff;
    	}
    }
    
    /**
     * Returns the top byte of the version reported by the loaded kernel. It returns 0 when the
     * kernel does not load or the 0xc4 id never shows, because version stays 0.
     */
    private byte recognize(String kernel) {
		int version = 0;
		// devo interrogare il robot
		// fermo tutto
		reset(5);
		// carico il kernel
		if (loadKernel(new SRecordImage(kernel, context))) {
	        // aspetto di vedere l'id del programma
			if (pollAndCheckId((byte) 0xc4)) {
	            //ho il programma caricato
				// prendo la versione dal kernel
				client.setService((byte) 0xff);
				// The version is read while service 0xff is set, before switching back to 0x80 and
				// resetting.
				version = getVersion(5);
				// spengo tutto e vado in boot
				client.setService((byte) 0x80);
				reset(5);
			}
		}
		// tolgo tutto
		poll(5);
		return (byte) ((version>>24)&0xff);
    }

}
