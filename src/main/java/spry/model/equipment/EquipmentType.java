package spry.model.equipment;

/**
 * The kinds of test equipment named in the STDF MIR (tester) and SDR (handler, probe card, ...).
 */
public enum EquipmentType {
	tester, handler, probeCard, loadBoard, dib, cable, contactor, laser
}
