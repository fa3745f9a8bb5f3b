package spry.model.equipment;

import java.io.Serializable;

import spry.reader.stdf.SDR;

/**
 * The sites of one head described by one SDR record, with the equipment they are tested with.
 */
public class TestSiteGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SDR sdr;
	private final int headNumber;
	private final Integer maxSite;
	private Equipment handler;
	private Equipment probeCard;
	private Equipment loadBoard;
	private Equipment contactor;
	private Equipment probeSystem;

	public TestSiteGroup(SDR sdr) {
		this.sdr = sdr;
		headNumber = sdr.getHead_num();
		Integer max = null;
		if (sdr.getSite_num() != null) {
			for (short site : sdr.getSite_num()) {
				if (max == null || site > max) {
					max = (int) site;
				}
			}
		}
		maxSite = max;
		handler = Equipment.make(sdr.getHand_typ(), sdr.getHand_id(), EquipmentType.handler);
		probeCard = Equipment.make(sdr.getCard_typ(), sdr.getCard_id(), EquipmentType.probeCard);
		loadBoard = Equipment.make(sdr.getLoad_typ(), sdr.getLoad_id(), EquipmentType.loadBoard);
		contactor = Equipment.make(sdr.getCont_typ(), sdr.getCont_id(), EquipmentType.contactor);
	}

	public SDR getSdr() {
		return sdr;
	}

	public int getHeadNumber() {
		return headNumber;
	}

	/**
	 * @return the highest site number of the group, or null when the SDR lists no site
	 */
	public Integer getMaxSite() {
		return maxSite;
	}

	public Equipment getHandler() {
		return handler;
	}

	public void setHandler(Equipment handler) {
		this.handler = handler;
	}

	/**
	 * @return the handler (or prober) type, SDR.HAND_TYP
	 */
	public String getHandlerType() {
		return handler == null ? null : handler.getModel();
	}

	public Equipment getProbeCard() {
		return probeCard;
	}

	public void setProbeCard(Equipment probeCard) {
		this.probeCard = probeCard;
	}

	public Equipment getLoadBoard() {
		return loadBoard;
	}

	public void setLoadBoard(Equipment loadBoard) {
		this.loadBoard = loadBoard;
	}

	public Equipment getContactor() {
		return contactor;
	}

	public void setContactor(Equipment contactor) {
		this.contactor = contactor;
	}

	/**
	 * @return the probe system a user entered for the group (the SDR has no field for it), or null
	 */
	public Equipment getProbeSystem() {
		return probeSystem;
	}

	public void setProbeSystem(Equipment probeSystem) {
		this.probeSystem = probeSystem;
	}
}
