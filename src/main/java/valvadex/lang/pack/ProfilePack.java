/*
 * Carries one transaction record and its steps encoded as a byte blob. The blob is written after
 * the record, and read restores them in that order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/**
 * One finished transaction: its record and its steps (Step.toObjects turns profile back into
 * steps).
 */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction;
	public byte[] profile;

	public void setProfile(Step[] steps) {
		// The steps are encoded once, here; the pack keeps only the bytes.
		this.profile = Step.toBytes(steps);
	}

	public short getPackType() {
		return PackEnum.PROFILE;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		// transaction must be set before write, since its write is called directly on it.
		transaction.write(dout);
		dout.writeBlob(profile);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		// read always builds a new TxRecord instead of reusing one.
		this.transaction = new TxRecord();
		transaction.read(din);
		this.profile = din.readBlob();
		return this;
	}
}
