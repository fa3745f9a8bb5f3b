/*
 * Converts an XML test report into a stream of STDF records. readFile walks the XML with a StAX
 * event reader and builds up a ReadContext: parts, per-part test steps, power readings and events,
 * temperatures, statistics, boards, pin labels and user-defined fields. saveToStdf then replays
 * that context to a RecordSaver: a header, per-part results, per-step summary blocks and closing
 * summaries. Start elements open a current object in the context, and text that directly follows a
 * start element is stored into the current object its element name belongs to, so the XML must
 * open each container before its fields appear. Test numbers are handed out by name in instance
 * fields, and static flags set by main change test naming, functional records and missing-limit
 * handling.
 */
package spry.ext.aehr;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.compress.utils.Lists;

import spry.input.DataFile;
import spry.input.DataFileReader;
import spry.input.RecordSaver;
import spry.input.RecordUser;
import spry.model.BasicSummary;
import spry.model.BasicSummaryList;
import spry.model.Test;
import spry.model.equipment.TesterHeadSite;
import spry.model.test.FunctionalTest;
import spry.model.test.ParametricTest;
import spry.model.test.TestList;
import spry.model.test.TestResult;
import spry.model.util.BitArray;
import spry.reader.stdf.ATR;
import spry.reader.stdf.BPS;
import spry.reader.stdf.DTR;
import spry.reader.stdf.EPS;
import spry.reader.stdf.FAR;
import spry.reader.stdf.FTR;
import spry.reader.stdf.GDR;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PGR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PMR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.SDR;
import spry.reader.stdf.WCR;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;
import spry.stdf.HeadSiteRunningSummary;
import spry.util.Counter;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

/**
 * Implements DataFileReader in two phases: readFile only collects into ctx, and nothing reaches
 * the RecordUser until saveToStdf runs sendDataRecords on that same ctx.
 */
public class XmlToStdf implements DataFileReader {

	/**
	 * Shared instance returned by getInstance; createDataFromXml builds a fresh instance per
	 * conversion, so this one holds state only if a caller uses it directly.
	 */
	private static XmlToStdf instance = new XmlToStdf();

	Logger logger = Logger.getLogger("spry.ext");

	@Override
	public void addRecordUser(RecordUser user) {
		// Replaces any earlier user; sendDataRecords writes every record to this single user, and
		// saveToStdf installs a RecordSaver here before writing.
		this.recordUser = user;
	}

	/**
	 * Parses the whole stream into a new ReadContext and writes no records. Element names pick a
	 * handler: attributes are read on the start tag, element text is read from the CHARACTERS
	 * event right after that tag, and end tags clear the matching current object. The DataFile
	 * argument is not consulted.
	 */
	@Override
	public void readFile(InputStream bis, DataFile file) throws IOException, InvalidKeyException, TooManyErrorsException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are turned off, so entity references are not resolved to outside
		// resources while parsing.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			XMLEventReader reader = factory.createXMLEventReader(bis);
			// Each call starts from an empty context, dropping anything collected by an earlier
			// readFile on this instance.
			this.ctx = new ReadContext();
			// The previous event decides which element a text event belongs to; text arriving
			// after anything other than a start element is ignored.
			XMLEvent lastEvent = null;
			// These flags record which wrapper element is open, because the same child names
			// (dTemperature, strFieldValue, any PWM child) are routed differently depending on
			// their wrapper.
			boolean inPWM = false;
			boolean inDieId = false;
			boolean inTempReading = false;
			boolean inTempMin = false;
			boolean inTempMax = false;
			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				switch (event.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					String sValue = event.asStartElement().getName().toString();
					switch (sValue) {
					// A PowerResults element only opens a pending PowerResult; it joins the step
					// results later, in addPowerValues, once an index is known.
					case "PowerResults":
						startPowerResults(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerValues":
						addPowerValues(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerReading":
						addPowerReading(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerEvents":
						startPowerEvent(ctx, event.asStartElement().getAttributes());
						break;
					case "PowerEventValues":
						addPowerEventValues(ctx, event.asStartElement().getAttributes());
						break;
					case "AbtsReportData":
						startPart(ctx, event.asStartElement().getAttributes());
						break;
					case "AbtsGlobalTestplanInfo":
						startGlobalTestPlanInfo(ctx, event.asStartElement().getAttributes());
						break;
					// The attributes of these wrapper elements are kept in beginningKeyValues so
					// the text handlers further down can look up names and timestamps from them.
					case "strUDFieldValue":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						break;
					case "PWMData":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inPWM = true;
						break;
					case "TestSteps":
						startPartTestStep(ctx, event.asStartElement().getAttributes());
						break;
					case "GlobalTempReadings":
						startGlobalTempReadings(ctx, event.asStartElement().getAttributes());
						break;
					case "TempMin":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inTempMin = true;
						break;
					case "TempMax":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inTempMax = true;
						break;
					case "TempReadings":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inTempReading = true;
						break;
					case "StepStatistics":
						startStepStatistics(ctx);
						break;
					case "RunStatistics":
						startRunStatistics(ctx);
						break;
					case "Expression":
						startEosData(ctx, event.asStartElement().getAttributes());
						break;
					case "SBdInfo":
						startBoardInfo(ctx, event.asStartElement().getAttributes());
						break;
					case "DIE_ID_Field":
						addBeginningKeyValue(ctx, event.asStartElement().getAttributes());
						inDieId = true;
						break;
					case "SerialBitLabels":
						addSerialBitLabel(ctx, event.asStartElement().getAttributes());
						break;
					// A new external variable is tied to whatever test step is current at this
					// point and is later written only inside that step's summary block.
					case "GlobalExternalVariables":{
						this.ctx.currentExternalVariable = new ExternalVariable(this.ctx.currentTestStep);
						this.ctx.externalVariables.add(this.ctx.currentExternalVariable);
					}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					switch (event.asEndElement().getName().toString()) {
					case "TestSteps":
						// Clearing the current part and part step stops later field text from
						// landing on the object that just closed.
						this.ctx.currentPTS = null;
						break;
					case "AbtsReportData":
						this.ctx.currentPart = null;
						break;
					case "PWMData":
						inPWM = false;
						break;
					case "StepStatistics":
					case "RunStatistics":
						// Only the step results are dropped here; currentStats keeps pointing at
						// the last statistics block, so later time and yield text still goes to
						// it.
						this.ctx.currentTestStepResults = null;
						break;
					case "DIE_ID_Field":
						inDieId = false;
						break;
					case "TempReadings":
						inTempReading = false;
						break;
					case "TempMin":
						inTempMin = false;
						break;
					case "TempMax":
						inTempMax = false;
						break;
					case "GlobalExternalVariables":{
						this.ctx.currentExternalVariable = null;
						
					}
					}

					break;
				case XMLStreamConstants.CHARACTERS: {
					String value = String.valueOf(event.asCharacters().getData());
					// Whitespace or text after an end tag is skipped; the continue also bypasses
					// the lastEvent update at the bottom of the loop.
					if (!(lastEvent instanceof StartElement)) {
						continue;
					}
					// Inside PWMData every child's text is stored as a PWM value under that
					// child's name; the continue leaves lastEvent on that child's start element.
					if (inPWM) {
						addPWM(this.ctx, lastEvent.asStartElement().getName().toString(), value);
						continue;
					}
					// Handlers for part and step fields dereference currentPart, currentPTS,
					// currentTestStepResults and the other current objects, so these elements must
					// appear inside the matching container; number parse errors here are not
					// caught and end readFile with the exception.
					switch (lastEvent.asStartElement().getName().toString()) {
					case "unSystemSlot":
						try {
							// The slot is stored as a float so it can later be written as a PTR
							// result; an unparsable slot leaves systemSlot null and no SystemSlot
							// test is written.
							this.ctx.systemSlot = (float) Integer.parseInt(value);
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();

						}
						break;
					case "strLotName":
						this.ctx.mir.setLot_id(value);
						break;
					case "strTestPlanName":
						this.ctx.mir.setJob_nam(value);
						break;
					case "strLCHostName":
						this.ctx.mir.setNode_nam(value);
						break;
					case "strTestPlanRev":
						this.ctx.mir.setJob_rev(value);
						break;
					case "strComment":
						this.ctx.mir.setUser_txt(value);
						break;
					case "strWaferID":
						// The wafer ID fills the WIR/WRR wafer id, the MIR sublot id and the WRR
						// description; a later strWaferNumber overrides only the description, so
						// whichever of the two comes last sets it.
						this.ctx.waferId = value;
						this.ctx.mir.setSblot_id(value);
						this.ctx.waferExec = value;
						break;
					case "strWaferNumber":
						this.ctx.waferExec = value;
						break;
					case "strDeviceType":
						this.ctx.mir.setPart_typ(value);
						break;
					case "strDCCF_FileName":
						this.ctx.mir.setAux_file(value);
						break;
					case "strDCCF_SN":
						this.ctx.sdr.setCard_id(value);
						// The card type is a fixed string whenever a serial number is present;
						// writeStdfHeader copies both onto every SDR.
						this.ctx.sdr.setCard_typ("WaferPak");
						break;
					case "strUDFieldValue":
						setUDField(this.ctx, value);
						break;
					case "tmTestPlanCompDateTime":
						// getDate returns null for text it cannot parse, which leaves the setup
						// date unset until writeStdfHeader falls back to the start date.
						this.ctx.mir.setSetupDate(getDate(value));
						break;
					case "bDeviceMask":
						this.ctx.currentPart.setDeviceMask(Boolean.valueOf(value));
						break;
					case "cSocketStatus":
						this.ctx.currentPart.setSocketStatus(value);
						break;
					case "unDeviceTotalGoodTime":
						this.ctx.currentPart.setTotalGoodTime(value);
						break;
					case "bUntested":
						this.ctx.currentPart.setUntested(Boolean.valueOf(value));
						break;
					case "strABin":
						this.ctx.currentPart.setABin(value);
						break;
					case "strRBins":
						this.ctx.currentPart.addRBin(value);
						break;
					case "unNBin":
						this.ctx.currentPart.setNBin(Short.parseShort(value));
						break;
					case "strPassFail":
						// PassFail.valueOf requires the exact constant name; any other text throws
						// IllegalArgumentException out of readFile.
						this.ctx.currentPart.setPassFail(PassFail.valueOf(value));
						break;
					case "strStepPassFail":
						this.ctx.currentPTS.setStepPF(PassFail.valueOf(value));
						break;
					case "bStepUntested":
						this.ctx.currentPTS.setUntested(Boolean.valueOf(value));
						break;
					case "strStepSPF":
						// Empty or NA step SPF values are skipped, leaving the SPF null so no
						// StepSPF functional record is written for this part step.
						if (value != null && !value.isEmpty() && !value.equals("NA"))
							this.ctx.currentPTS.setStepSPF(PassFail.valueOf(value));
						break;
					case "pPowerResult": {

						// The number is an index into the current step's power results;
						// outputPartResults resolves it later and skips indexes past the end of
						// that list.
						this.ctx.currentPTS.getPowerResults().add(Short.valueOf(value));
					}
						break;
					case "pPowerEvent": {

						// Power event numbers index the step's power event list and become the
						// alarm id text on this part step's power PTRs.
						this.ctx.currentPTS.getPowerEvents().add(Short.valueOf(value));
					}
						break;
					case "strStepABin":
						this.ctx.currentPTS.setStepAbin(value);
						break;
					case "unStepNBin":
						this.ctx.currentPTS.setStepNBin(Integer.parseInt(value));
						break;
					case "strStepRBins":
						this.ctx.currentPTS.getStepRBins().add(value);
						break;
					case "nOvenTempSetpoint":
						// Requires a current TestStepResults, which only a GlobalTestplanInfo
						// element that found its step provides.
						this.ctx.currentTestStepResults.setOvenTempSetPoint(value);
						break;
					case "dTemperature":
						// dTemperature text goes to the plain reading list, the minimum or the
						// maximum depending on which wrapper flag is set; with none set it is
						// dropped.
						addTempReading(this.ctx, value, inTempReading, inTempMin, inTempMax);
						break;
					case "dTempAvg":
						setTempAvg(this.ctx, value);
						break;
					case "dTempStdDev":
						this.ctx.currentTempReading.setTempStdDev(value);
						break;
					case "strVoltageReadingType":
						// Voltage and current types share one list with their readings, so the
						// n-th type pairs with the n-th reading in the order they appear.
						this.ctx.currentPowerResult.addReadingType(value);
						break;
					case "strCurrentReadingType":
						this.ctx.currentPowerResult.addReadingType(value);
						break;
					case "dVoltageReadingValue":
						this.ctx.currentPowerResult.addReading(Float.parseFloat(value));
						break;
					case "dCurrentReadingValue":
						this.ctx.currentPowerResult.addReading(Float.parseFloat(value));
						break;
					case "strTP_ExecVersion":
						this.ctx.mir.setExec_ver(value);
						break;
					case "strRunUser":
						this.ctx.mir.setOper_nam(value);
						break;
					case "bRunFinished":
						// Only the first character of the flag text is kept as the disposition
						// code, for example "true" gives "t".
						this.ctx.mrr.setDisp_cod(value.substring(0, 1));
						break;
					case "tmStartTime":
						// Before any statistics element opens, start and finish times belong to
						// the MIR and MRR; after that they go to the latest statistics object.
						if (this.ctx.currentStats == null) {
							this.ctx.mir.setStartDate(getDate(value));
						} else {
							this.ctx.currentStats.setStartTime(value);
						}
						break;
					case "tmFinishTime":
						if (this.ctx.currentStats == null) {
							this.ctx.mrr.setFinishDate(getDate(value));
						} else {
							this.ctx.currentStats.setFinishTime(value);
						}
						break;
					case "tmRunTime":
						// Each run time seen inside statistics also recomputes the MIR burn time,
						// so the last one read wins.
						if (this.ctx.currentStats != null) {
							this.ctx.currentStats.setTmRunTime(value);
							setBurnTime(this.ctx, value);
						}

						break;
					case "dYield":
						if (this.ctx.currentStats != null) {
							this.ctx.currentStats.setYield(value);
						}
						break;
					case "tmTotalRunTime":
						setTotalRunTime(this.ctx, value);
						break;
					case "strBdType":
						this.ctx.currentBoardInfo.setBoardType(value);
						break;
					case "strBdSerialNo":
						this.ctx.currentBoardInfo.setSerialNumber(value);
						break;
					case "strBdPartNo":
						this.ctx.currentBoardInfo.setPartNumber(value);
						break;
					case "strBdRevision":
						this.ctx.currentBoardInfo.setRevision(value);
						break;
					case "strFWVersion":
						this.ctx.currentBoardInfo.setFwVersion(value);
						break;
					case "strFWPartNo":
						this.ctx.currentBoardInfo.setFwPartNumber(value);
						break;
					case "strFWRev":
						this.ctx.currentBoardInfo.setFwRev(value);
						break;
					case "strFieldValue":
						// strFieldValue text is only used inside a DIE_ID_Field; elsewhere it is
						// ignored.
						if (inDieId) {
							addDieId(this.ctx, value);
						}
						break;
					case "unSerialBitmap":
						// Bitmap words accumulate on the current part step and become one
						// bit-array GDR in outputPartBitMap.
						this.ctx.currentPTS.addBitMapValue(value);
						break;
					case "strSerBitLabel":
						addBitLabelValue(this.ctx, value);
						break;
					case "Expression":
						// The name for this text comes from the strName attribute captured by
						// startEosData on the same element's start tag.
						addEosData(this.ctx, value);
						break;
					case "ExtVariableLabel":
						if(this.ctx.currentExternalVariable != null){
							this.ctx.currentExternalVariable.setLabel(value);
						}
						break;
					// Every listed field is stored on the open external variable under its element
					// name; outside a GlobalExternalVariables block the text is dropped.
					case "nValue":
					case "nMin":
					case "nMax":
					case "nDefault":
					case "dValue":
					case "dMin":
					case "dMax":
					case "dDefault":
					case "unPrecision":
						if(this.ctx.currentExternalVariable != null){
							this.ctx.currentExternalVariable.addValue(lastEvent.asStartElement().getName().toString(), value);
						}
						break;
					}
				}

					break;
				default:
					break;

				}
				// Only events reached through a break are remembered; the continue paths above
				// skip this line.
				lastEvent = event;
			}

		} catch (XMLStreamException xse) {
			// A malformed document is logged and reading stops, keeping everything collected up to
			// that point; other runtime exceptions are not caught here.
			logger.warning(xse.toString());
			xse.printStackTrace();
		}
	}

	/**
	 * Fills missing MIR and MRR dates from run statistics, then writes FAR, ATR, MIR, an optional
	 * extended-sites ATR, SDRs by site group, an optional extended-sites GDR, an optional WCR and
	 * the WIR, in that order.
	 */
	private void writeStdfHeader(ReadContext ctx) {
		if (ctx.mir.getStartDateWithoutDefault() == null) {
			if (ctx.runStats != null) {
				ctx.mir.setStartDate(getDate(ctx.runStats.getStartTime()));
			}
		}
		if (ctx.mir.getSetupDateWithoutDefault() == null) {
			// With no setup date in the XML, the setup date copies the start date, which may
			// itself have just come from the run statistics.
			ctx.mir.setSetupDate(ctx.mir.getStartDate());

		}
		if (ctx.mrr.getFinishDateWithoutDefault() == null) {

			if (ctx.runStats != null) {
				ctx.mrr.setFinishDate(getDate(ctx.runStats.getFinishTime()));
			}
		}

		FAR far = new FAR();
		// STDF version 4 is declared in the FAR.
		far.setStdf_ver((short) 4);
		far.setCpu_type((short) 2);
		recordUser.processRecord(far, -1);

		ATR atr = new ATR();
		atr.setMod_tim(new Date().getTime() / 1000);
		// The command line records the class and the original arguments joined by spaces, for
		// example "class spry.ext.aehr.XmlToStdf -i in.xml -o out.stdf"; args is null unless
		// createDataFromXml set it.
		atr.setCmd_line(this.getClass() + " " + args);
		recordUser.processRecord(atr, -1);

		recordUser.processRecord(ctx.mir, -1);

		GDR highSitesGdr = null;
		// headSites counts distinct head/site pairs, so the extra ATR and GDR appear only when
		// more than 255 pairs were read.
		if (ctx.headSites.size() > 255) {
			ATR atr2 = new ATR();
			atr2.setMod_tim(atr.getMod_tim());
			int extSites = ctx.headSites.size();
			// A DEF_EXTENDEDSITES user field overrides the counted number of pairs.
			if(ctx.readExtendedSites != null) {
				extSites = ctx.readExtendedSites;
			}
			atr2.setExtendedSites(extSites);
			recordUser.processRecord(atr2, -1);
			highSitesGdr = new GDR();
			List<Integer> valueTypes = Lists.newArrayList();
			List<Object> values = Lists.newArrayList();
			values.add("EXTENDEDSITES");
			valueTypes.add(Integer.valueOf(10));
			// The site count is cast to short, so a count above 32767 wraps.
			values.add(Short.valueOf((short) extSites));
			valueTypes.add(Integer.valueOf(2));
			int[] valueTypesArr = new int[valueTypes.size()];
			for (int i = 0; i < valueTypes.size(); i++) {
				valueTypesArr[i] = valueTypes.get(i).intValue();
			}
			highSitesGdr.setValueTypes(valueTypesArr);
			highSitesGdr.setValues(values.toArray());

		}

		{
			// Sites are grouped 128 per SDR: site 300 falls in group 2 and site 127 in group 0;
			// TreeMultimap sorts groups and sites and drops duplicate sites within a group.
			Multimap<Integer, Integer> newSiteGroups = TreeMultimap.create();
			for (DUT dut : ctx.parts) {
				int site = dut.getOriginalSite();
				int sg = site / 128;
				newSiteGroups.put(sg, site);
			}
			for (Integer nextGroup : newSiteGroups.asMap().keySet()) {
				Collection<Integer> sites = newSiteGroups.get(nextGroup);
				SDR nextSdr = new SDR();
				// Each SDR reuses the card id and type captured from strDCCF_SN, and all are
				// written for head 1.
				nextSdr.setCard_id(ctx.sdr.getCard_id());
				nextSdr.setCard_typ(ctx.sdr.getCard_typ());
				nextSdr.setHead_num((short) 1);
				nextSdr.setSite_grp(nextGroup.shortValue());
				short[] siteArr = new short[sites.size()];
				int index = 0;
				for (Integer nextSite : sites) {
					siteArr[index] = nextSite.shortValue();
					index++;
				}
				nextSdr.setSite_num(siteArr);
				nextSdr.setSite_cnt((short) siteArr.length);

				recordUser.processRecord(nextSdr, -1);
			}
			// The extended-sites GDR is written after all SDRs, not next to its ATR.
			if (highSitesGdr != null) {
				recordUser.processRecord(highSitesGdr, -1);
			}
		}

		// makeWCR returns null when the user fields carry no wafer size, and then no WCR is
		// written.
		WCR wcr = makeWCR(ctx);
		if (wcr != null) {
			recordUser.processRecord(wcr, -1);
		}

		WIR wir = new WIR();
		wir.setStart_t(ctx.mir.getStart_t());
		wir.setWafer_id(ctx.waferId);
		recordUser.processRecord(wir, -1);

	}

	/**
	 * Replays the collected context: header and pin maps first, then each part's PIR, results and
	 * PRR, then one BPS/EPS block per test step with its DTRs and GDRs, then WRR, run statistics,
	 * board GDRs, PCR, bin summaries, TSRs and the MRR. Must run after readFile, since it reads
	 * and then clears the parts in ctx.
	 */
	private void sendDataRecords() throws IOException {

		writeStdfHeader(ctx);
		// Maps bin number to bin name; a sorted map so later names replace earlier ones for the
		// same number, and outputPrr adds the MASKED and UNTESTED names.
		Map<Integer, String> binNames = Maps.newTreeMap();

		outputPins(ctx);

		// Limits must be attached to test steps before any part is written, because
		// outputPartResults looks them up per test.
		parseLimits(ctx);

		// output parts, collect data
		Map<Test, BasicSummary<?>> testSummaries = Maps.newLinkedHashMap();
		int partCounter = 1;
		// One TesterHeadSite serves every part, so the PCR, HBR and SBR totals from hsrc cover all
		// parts together rather than per site.
		TesterHeadSite summary = new TesterHeadSite(255, 255);
		HeadSiteRunningSummary hsrc = new HeadSiteRunningSummary(summary, null);
		int passed = 0;
		for (DUT dut : ctx.parts) {
			Counter testCount = new Counter();
			PIR pir = new PIR();
			pir.setHead_num(dut.getHead());
			pir.setSite_num(dut.getSite());
			recordUser.processRecord(pir, -1);
			if (dut.getSocketStatus() != null) {
				outputDTR(String.format("%sSocketStatus", dut.getIdStr()), dut.getSocketStatus());
			}
			if (dut.getTotalGoodTime() != null) {
				outputDTR(String.format("%sDeviceTotalGoodTime", dut.getIdStr()), dut.getTotalGoodTime());
			}
			// Only parts carrying both an ABin name and an NBin of zero or more contribute a bin
			// name.
			if (dut.getABin() != null && dut.getNBin() > -1) {
				binNames.put(Integer.valueOf(dut.getNBin()), dut.getABin());
			}
			outputResults(dut, testSummaries, testCount, ctx);
			PRR prr = outputPrr(dut, binNames, partCounter++, testCount.getCount());
			// A part counts as good only when its PRR is neither failed nor failed-invalid; masked
			// and untested parts are therefore excluded.
			if (!prr.isFailedInvalid() && !prr.isFailed()) {
				passed++;
			}
			hsrc.addPartInsertion(prr);

		}

		// Steps come out in the LinkedHashMap's insertion order, which is the order their numbers
		// were first seen in the XML.
		for (TestStep ts : ctx.testSteps.values()) {
			BPS bps = new BPS();
			bps.setSeq_name(ts.getRecordDesc());
			recordUser.processRecord(bps, -1);
			outputTestStepDtrs(ts);
			outputStepPinMap(ts);
			// Temperature readings and external variables are matched to a step with equals, so
			// each is written only in the block of the step that was current when it was read.
			ctx.tempReadings.stream().filter(tr -> tr.getTestStep().equals(ts)).forEach(gtr -> {
				GDR gdr = gtr.getAsGDR();
				recordUser.processRecord(gdr, -1);
			});
			ctx.externalVariables.stream().filter(ev -> ev.getTestStep().equals(ts)).forEach(ev -> {
				GDR gdr = ev.getAsGDR();
				recordUser.processRecord(gdr, -1);
				
			});
			if (ts.getStats() != null) {
				outputStats(ts.getStats(), "StepStatistics for " + ts.getTestStepString());
			}
			EPS eps = new EPS();
			recordUser.processRecord(eps, -1);
		}

		// The parts list is emptied once all PRRs are out, so a second sendDataRecords on the same
		// context would write no parts.
		ctx.parts.clear();

		WRR wrr = new WRR();
		wrr.setWafer_id(ctx.waferId);
		wrr.setExc_desc(ctx.waferExec);
		wrr.setFinishDate(ctx.mrr.getFinishDate());
		wrr.setGood_cnt(passed);
		// partCounter started at 1, so it is one past the number of parts
		wrr.setPart_cnt((int) partCounter - 1);
		recordUser.processRecord(wrr, -1);

		if (ctx.runStats != null) {
			// Run statistics are written as DTRs after the WRR, separate from the per-step
			// statistics written inside each step block.
			outputStats(ctx.runStats, "RunStatistics");
		}

		for (BoardInfo board : ctx.boards) {
			GDR gdr = board.getAsGDR();
			recordUser.processRecord(gdr, -1);
		}
		recordUser.processRecord(hsrc.getPcr(), -1);
		hsrc.getHardBinSummaries().forEach(hbr -> {
			// Bins without a recorded name get a null name.
			hbr.setHbin_nam(binNames.get(Integer.valueOf(hbr.getHbin_num())));
			recordUser.processRecord(hbr, -1);
		});
		hsrc.getSoftBinSummaries().forEach(sbr -> {
			sbr.setSbin_nam(binNames.get(Integer.valueOf(sbr.getSbin_num())));
			recordUser.processRecord(sbr, -1);
		});
		// TSRs follow the first-seen order of tests, since testSummaries is a LinkedHashMap filled
		// by addResult.
		testSummaries.values().forEach(bs -> {
			recordUser.processRecord(bs.createTsr(null, summary), -1);
		});
		// The MRR goes last, after which finish lets the RecordUser complete its output.
		recordUser.processRecord(ctx.mrr, -1);
		recordUser.finish();

	}

	/**
	 * Writes the part's retest bins as DTRs, then one PRR whose bins and flags follow masking,
	 * untested state and pass/fail. Masked parts get bin 999 and untested ones 998, so a masked
	 * part with no pass/fail value is flagged failed-invalid yet keeps bin 999. Returns the PRR so
	 * the caller can count passes and feed summaries.
	 */
	private PRR outputPrr(DUT dut, Map<Integer, String> binNames, int partId, long testCounts) {
		List<String> rBins = dut.getRBins();
		if (rBins != null) {
			rBins.forEach(rb -> {
				outputDTR(dut.getIdStr() + "_rBin", rb);
			});
		}

		PRR prr = new PRR();
		prr.setHead_num(dut.getHead());
		prr.setSite_num(dut.getSite());
		prr.setX_coord(dut.getCol());
		prr.setY_coord(dut.getRow());
		boolean untested = false;
		boolean masked = false;
		if (dut.isDeviceMask() != null && dut.isDeviceMask()) {
			prr.setAbnormalTestingEnd(true);

			dut.setNBin(999);
			binNames.put(Integer.valueOf(999), "MASKED");
			masked = true;
		}
		// The && binds first, so a part is treated as untested when bUntested is true or when no
		// pass/fail value was read at all.
		if (dut.isUntested() != null && dut.isUntested() || dut.getPassFail() == null) {
			prr.setPartFailedInvalid(true);
			if (!masked) {
				dut.setNBin(998);
				binNames.put(Integer.valueOf(998), "UNTESTED");
			}
			untested = true;
		}
		// Only a part that is neither masked nor untested has its failed flag taken from the
		// pass/fail value, which is non-null on this path.
		if (!masked && !untested)
			prr.setPartFailed(!dut.getPassFail().isPass());

		// Short.MIN_VALUE marks a part with no NBin; its PRR carries that number as both hard and
		// soft bin but with the bin objects set to null.
		if (dut.getNBin() == -32768) {
			prr.setHard_bin(dut.getNBin());
			prr.setSoft_bin(dut.getNBin());
			prr.setSoftwareBin(null);
			prr.setHardwareBin(null);
		} else {
			prr.setHard_bin(dut.getNBin());
			prr.setSoft_bin(dut.getNBin());
		}
		// Part ids are sequential numbers in output order, starting at the partId passed by the
		// caller.
		prr.setPart_id(Integer.toString(partId));
		prr.setNum_test((int) testCounts);
		recordUser.processRecord(prr, -1);

		return prr;
	}

	/**
	 * Writes one BPS/EPS pair per test step for this part, and inside it the part's bin DTRs,
	 * analysis values, results, bitmap GDR and PWM DTRs. Steps the part never ran still get an
	 * empty BPS/EPS pair.
	 */
	private void outputResults(DUT dut, Map<Test, BasicSummary<?>> testSummaries, Counter testCount, ReadContext ctx) {
		for (TestStep ts : ctx.testSteps.values()) {

			BPS bps = new BPS();
			bps.setSeq_name(ts.getRecordDesc());
			recordUser.processRecord(bps, -1);
			for (PartTestStep pts : ts.getPartTestSteps()) {
				// A step holds the part steps of every part, so only the ones for this part are
				// written here.
				if (!pts.getDut().equals(dut)) {
					continue;
				}

				outputPTSBins(pts);
				if (pts.getAnalysisValues() != null) {
					// Analysis values are first converted into EOS results so outputPartResults,
					// called just after, turns them into PTRs; the same values are also kept as
					// text DTRs.
					pts.getAnalysisValues().keySet().stream().forEach(t -> {
						addAnalysisValueTest(t, pts.getAnalysisValues().get(t), pts);
					});
					StringBuilder sb = new StringBuilder(pts.getTs().getTestStepString());
					sb.append(",").append(pts.getDut().getIdStr());
					pts.getAnalysisValues().forEach((k, v) -> {
						outputDTR(sb.toString() + k, v);
					});
					// Analysis and PWM values are cleared after writing so they are not emitted
					// again.
					pts.getAnalysisValues().clear();
				}
				outputPartResults(ts.getResults(), pts, testSummaries, testCount, ctx);
				outputPartBitMap(pts);
				if (pts.getPwmValues() != null) {
					outputPWM(pts.getPwmValues());
					pts.getPwmValues().clear();
				}

			}
			EPS eps = new EPS();
			recordUser.processRecord(eps, -1);
		}
	}

	/**
	 * Turns one die-id field into a numeric EOS result: text with brackets yields the number
	 * between the first "[" and the first "]" ("id[3.5]" gives 3.5), anything else is read as
	 * hexadecimal ("1F" gives 31.0). Text that parses neither way is reported and adds no result.
	 */
	private void addAnalysisValueTest(String name, String value, PartTestStep pts) {
		Double result = null;
		if (value.contains("[")) {
			// [%f]
			int start = value.indexOf("[");
			int end = value.indexOf("]");
			try {
				result = Double.parseDouble(value.substring(start + 1, end));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

		} else {
			// try hex
			try {
				Long iResult = Long.parseLong(value, 16);
				result = iResult.doubleValue();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}

		}
		if (result != null) {
			pts.addEosResult(name, result.toString());
		}
	}

	/**
	 * Builds a WCR from DEF_WCR_* user fields, returning null when there are no user fields or no
	 * wafer size. A later field that is missing or unparsable stops filling and returns the WCR
	 * with the fields set so far.
	 */
	private WCR makeWCR(ReadContext ctx) {
		Map<String, String> udPairs = ctx.udPairs;
		if (udPairs == null) {
			return null;
		}
		WCR wcr = new WCR();
		String sizeStr = udPairs.get("DEF_WCR_WAFR_SIZ");
		if (sizeStr == null) {
			return null;
		}
		try {
			wcr.setWafr_siz(Float.parseFloat(sizeStr));
			wcr.setDie_ht(Float.parseFloat(udPairs.get("DEF_WCR_DIE_HT")));
			wcr.setDie_wid(Float.parseFloat(udPairs.get("DEF_WCR_DIE_WID")));
			wcr.setWf_units(Short.parseShort(udPairs.get("DEF_WCR_WF_UNITS")));
			wcr.setWf_flat(udPairs.get("DEF_WCR_WF_FLAT"));
			wcr.setCenter_x(Short.parseShort(udPairs.get("DEF_WCR_CENTER_X")));
			wcr.setCenter_y(Short.parseShort(udPairs.get("DEF_WCR_CENTER_Y")));
			String posXStr = udPairs.get("DEF_WCR_POS_X");
			if (posXStr == null) {
				posXStr = " ";
			}
			// Position codes other than L/R for X and U/D for Y become a single space.
			if (!posXStr.equals("L") && !posXStr.equals("R")) {
				posXStr = " ";
			}

			wcr.setPos_x(posXStr);

			String posYStr = udPairs.get("DEF_WCR_POS_Y");
			if (posYStr == null) {
				posYStr = " ";
			}
			if (!posYStr.equals("U") && !posYStr.equals("D")) {
				posYStr = " ";
			}
			wcr.setPos_y(posYStr);
		} catch (NumberFormatException | NullPointerException nfe) {
			nfe.printStackTrace();
			return wcr;

		}

		return wcr;
	}

	/**
	 * Each stored POWER_LIMITS row is parsed and attached to the test step named in it; rows for
	 * steps never seen are reported to standard error and dropped.
	 */
	private void parseLimits(ReadContext ctx) {
		for (String limStr : ctx.limitRows) {
			LimitEntry entry = LimitEntry.fromLimitString(limStr);
			if (ctx.testSteps.containsKey(entry.step)) {
				ctx.testSteps.get(entry.step).addLimitEntry(entry);
			} else {
				System.err.println("did not find key " + entry.step + " for limit row " + limStr);
			}
		}
	}

	/**
	 * Writes a PMR for every pin index in each group, then the group's PGR. Pin indexes are
	 * 1-based positions in ctx.pins, so index 1 names the first label read. Groups come out in
	 * HashMap order, not the order they were read.
	 */
	private void outputPins(ReadContext ctx) {
		if (ctx.pins == null) {
			return;
		}
		for (Map.Entry<String, PinGroup> pgEntry : ctx.pinGroups.entrySet()) {
			PinGroup pg = pgEntry.getValue();
			int[] indexes = new int[pg.getIndexes().size()];
			int index = 0;
			for (Integer i : pg.getIndexes()) {
				PMR pmr = new PMR();
				pmr.setPmr_indx(i);
				pmr.setLog_nam(ctx.pins.get((int) (i - 1)));
				pmr.setChan_nam(ctx.pins.get((int) (i - 1)));
				pmr.setPhy_nam(pmr.getChan_nam());
				recordUser.processRecord(pmr, -1);
				indexes[index++] = i;
			}
			PGR pgr = new PGR();
			pgr.setGrp_indx(pg.getGroupIndex());
			pgr.setGrp_nam(pg.getLabel());
			pgr.setIndx_cnt(pg.getIndexes().size());
			pgr.setPmr_indx(indexes);
			recordUser.processRecord(pgr, -1);
		}
	}
	
	/**
	 * Writes the step's pin indexes as GDRs: two text fields naming the record and the step, then
	 * one field per pin.
	 */
	private void outputStepPinMap(TestStep ts){
		List<Integer> pins = ts.getPins();
		if(pins == null || pins.isEmpty()){
			return;
		}
		// The same GDR object is refilled and passed to processRecord once per chunk.
		GDR gdr = new GDR();
		// pins are split over several GDRs of at most this many pins each
		int maxInRecord = 6000;
		int remainingPins = pins.size();
		int pinsAlreadySeen = 0;
		while(remainingPins > 0){
			// At most 6000 pins per record: 13000 pins produce records of 6000, 6000 and 1000.
			int pinsInRecord = remainingPins > maxInRecord ? maxInRecord : remainingPins;
			remainingPins -= pinsInRecord;

			gdr.setFld_cnt(2 + pinsInRecord);
			int[] valueTypes = new int[2 + pinsInRecord];
			valueTypes[0] = 10;
			valueTypes[1] = 10;
			Object[] values = new Object[valueTypes.length];
			values[0] = "StepPinMap";
			values[1] = ts.getTestStepString();
			int index = 2;
			
			for(int i=pinsAlreadySeen;i < pinsAlreadySeen + pinsInRecord;i++){
				Integer p = pins.get(i);
				valueTypes[index] = 6;
				values[index] = p;
				index++;
			}
			
			gdr.setValueTypes(valueTypes);
			gdr.setGen_data(values);
			recordUser.processRecord(gdr, -1);
			pinsAlreadySeen += pinsInRecord;
		}
	}
	
	/**
	 * Packs the part step's bitmap words into one BitArray and writes a four-field GDR naming the
	 * record, the step and the part before the bits.
	 */
	private void outputPartBitMap(PartTestStep pts) {
		List<Long> bitMapValues = pts.getBitMapValues();
		if(bitMapValues == null){
			return;
		}
		BitArray ba = BitArray.fromIntList(bitMapValues);
		GDR gdr = new GDR();
		gdr.setFld_cnt(4);
		Object[] values = new Object[4];
		values[3] = ba;
		values[0] = "DUTStepBitMap";
		values[1] = pts.getTs().getTestStepString();
		values[2] = pts.getDut().getIdStr();
		int[] valueTypes = new int[4];
		valueTypes[0] = 10;
		valueTypes[1] = 10;
		valueTypes[2] = 10;
		valueTypes[3] = 12;
		gdr.setValueTypes(valueTypes);
		gdr.setGen_data(values);
		recordUser.processRecord(gdr, -1);
	}

	/**
	 * The first DTR carries the label alone, followed by key=value DTRs for the times, yield and
	 * total run time.
	 */
	private void outputStats(Statistics ts, String label) {
		outputDTR(label, null);
		outputDTR("startTime", ts.getStartTime());
		outputDTR("finishTime", ts.getFinishTime());
		outputDTR("runTime", ts.getTmRunTime());
		outputDTR("yield", Float.toString(ts.getYield()));
		outputDTR("totalRunTime", ts.getTotalRunTime());
	}

	/**
	 * The StepPins DTR counts the pins attached to the step, or 0 when none were.
	 */
	private void outputTestStepDtrs(TestStep ts) {
		outputDTR("waferStepNum", Integer.toString(ts.getWaferStepNum()));
		outputDTR("stepNum", Integer.toString(ts.getStepNum()));
		outputDTR("stepSeqNum", Integer.toString(ts.getStepSeqNum()));
		outputDTR("cumSeqNum", Integer.toString(ts.getCumSeqNum()));
		outputDTR("StepPins", ts.getPins() == null? "0" : Integer.toString(ts.getPins().size()));
		if (ts.getResults() != null) {
			if (ts.getResults().getOvenTempSetPoint() != null) {
				outputDTR("ovenTempSetPoint", ts.getResults().getOvenTempSetPoint());
			}
		}
	}

	/**
	 * A null value writes the bare key; otherwise the text is key=value, for example yield=98.5.
	 */
	private void outputDTR(String key, String value) {
		DTR dtr = new DTR();
		if (value == null) {
			dtr.setText_dat(key);
		} else {
			dtr.setText_dat(String.format("%s=%s", key, value));
		}
		recordUser.processRecord(dtr, -1);
	}

	/**
	 * Joins the optional pattern label, optional supply label, reading type and suffix with
	 * underscores: pattern P1, supply VDD, type volt, suffix 3 gives P1_VDD_volt_3, or VDD_volt_3
	 * when --omit_odm_seq_nos is set.
	 */
	private String makeTestName(String patternLabel, String psLabel, String unitLabel, int testSuffix) {
		StringBuilder sb = new StringBuilder();
		// Pattern labels containing end-of-step are kept even when pattern labels are being
		// omitted.
		if (patternLabel != null && (patternLabel.contains("end-of-step") || !omitStrPatternLabel)) {
			sb.append(patternLabel).append("_");
		}
		if (psLabel != null) {
			sb.append(psLabel).append("_");
		}
		sb.append(unitLabel);
		sb.append("_").append(testSuffix);
		return sb.toString();
	}
	
	/**
	 * Returns true as soon as any OMIT_DATA rule matches; every check is also printed to standard
	 * error.
	 */
	private boolean excludeTest(ReadContext ctx, String patternLabel, String psLabel, String unitLabel, int testSuffix){
		System.err.format("check exclude check pattern %s ps %s unit %s suffix %d\n", patternLabel, psLabel, unitLabel, testSuffix);
		for(OmitRule rule : ctx.omitRules){
			if(rule.excludeTest(patternLabel, psLabel, unitLabel, testSuffix)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes a PWMPinName DTR for each pin followed by one key=value DTR per stored field of that
	 * pin.
	 */
	private void outputPWM(Table<String, String, String> pwmValues) {
		for (String pin : pwmValues.rowKeySet()) {
			outputDTR("PWMPinName", pin);
			for (Map.Entry<String, String> row : pwmValues.row(pin).entrySet()) {
				outputDTR(row.getKey(), row.getValue());
			}
		}
	}

	/**
	 * Step bin DTR keys have the form step,partIdstepABin, with no separator between the part id
	 * and the field name.
	 */
	private void outputPTSBins(PartTestStep pts) {
		if (pts.getStepAbin() != null) {
			outputDTR(String.format("%s,%sstepABin", pts.getTs().getTestStepString(), pts.getDut().getIdStr()),
			     	pts.getStepAbin());

		}
		if (pts.getStepNBin() != null) {
			outputDTR(String.format("%s,%sstepNBin", pts.getTs().getTestStepString(), pts.getDut().getIdStr()),
					pts.getStepNBin().toString());

		}
		if (pts.getStepRBins() != null && !pts.getStepRBins().isEmpty()) {
			for (String rBin : pts.getStepRBins()) {
				outputDTR(String.format("%s,%sstepRBin", pts.getTs().getTestStepString(), pts.getDut().getIdStr()),
						rBin);
			}
		}

	}

	/**
	 * Creates the summary for a test on its first result and adds every later result to it.
	 */
	private void addResult(Map<Test, BasicSummary<?>> testSummaries, TestResult tr, Test test) {
		testSummaries.computeIfAbsent(test, t -> {
			BasicSummary<?> bs = new BasicSummary<>();
			bs.setTest(t);
			return bs;
		}).addResult(tr);

	}

	/**
	 * Name-to-number map shared by every part and step of this instance, so the same test name
	 * always gets the same number.
	 */
	Map<String, Long> testNumbers = new TreeMap<>();
	Counter testNumCounter = new Counter();
	TestList testList = new TestList();

	/**
	 * A name not seen before takes the counter's value after one increment, so numbers follow the
	 * order in which names are first requested.
	 */
	public long getTestNumber(String name) {
		Long num = testNumbers.computeIfAbsent(name, n -> {
			testNumCounter.increment();
			return testNumCounter.getCount();
		});
		return num;
	}

	/**
	 * Writes one part step's results: StepPassFail and StepSPF FTRs, PTRs for EOS results and
	 * power readings, and, when a power channel is known, extra PTRs for channel, wafer step,
	 * slot, average temperature and step times. FTRs and the extra PTRs are written at once; EOS
	 * and power PTRs are queued and written at the end.
	 */
	private void outputPartResults(TestStepResults tsr, PartTestStep pts, Map<Test, BasicSummary<?>> testSummaries,
			Counter testCounts, ReadContext ctx) {
		// The suffix that makes test names unique per step is the cumulative sequence number with
		// --use_cum_seq, otherwise the step number.
		int testSuffix = useCumSeqNum ? pts.getTs().getCumSeqNum() : pts.getTs().getStepNum();
		if (pts.getStepPF() != null && !omitFunctional) {
			FTR ftr = new FTR();
			String name = "StepPassFail_" + testSuffix;
			ftr.setTest_num(getTestNumber(name));
			ftr.setTest_txt(name);
			ftr.setTestFailed(!pts.getStepPF().isPass());
			ftr.setHead_num(pts.getDut().getHead());
			ftr.setSite_num(pts.getDut().getSite());
			recordUser.processRecord(ftr, -1);
			Test test = getFunctionalTest(ftr);
			addResult(testSummaries, ftr, test);
			testCounts.increment();
		}
		if (pts.getStepSPF() != null && !omitFunctional) {
			FTR ftr = new FTR();
			// The SPF name joins the suffix with a plus sign, unlike the underscore used for
			// StepPassFail.
			String name = "StepSPF+" + testSuffix;
			ftr.setTest_txt(name);
			ftr.setTest_num(getTestNumber(name));
			ftr.setTestFailed(!pts.getStepSPF().isPass());
			ftr.setHead_num(pts.getDut().getHead());
			ftr.setSite_num(pts.getDut().getSite());
			recordUser.processRecord(ftr, -1);
			Test test = getFunctionalTest(ftr);
			addResult(testSummaries, ftr, test);
			testCounts.increment();
		}

		String channelStr = null;
		List<PTR> ptrList = Lists.newArrayList();
		// The part step's event indexes are looked up in the step's event list and joined with
		// commas, giving the alarm id for every power PTR of this part step.
		List<PowerEvent> powerEvents = tsr == null ? null : tsr.getPowerEvents();
		String eventStr = null;
		if(powerEvents != null){
			eventStr = pts.getPowerEvents().stream().map(ind -> powerEvents.get(ind.intValue())).map(pe -> pe.toString()).collect(Collectors.joining(","));
		}
		// EOS results become PTRs without limits and are cleared, so they are not emitted twice.
		if (pts.getEosResults() != null) {
			for (Map.Entry<String, Double> eosEntry : pts.getEosResults().entrySet()) {
				String tName = makeTestName(null, null, eosEntry.getKey(), testSuffix);
				if (tName == null) {
					continue;
				}
				PTR ptr = new PTR();
				ptr.setTest_num(getTestNumber(tName));
				ptr.setTest_txt(tName);
				ptr.setResult(eosEntry.getValue().floatValue());
				ptr.setHead_num(pts.getDut().getHead());
				ptr.setSite_num(pts.getDut().getSite());
				ptrList.add(ptr);
				ptr.setNoHighLimit(true);
				ptr.setNoLowLimit(true);
				testCounts.increment();
			}
			pts.getEosResults().clear();
		}

		for (Short i : pts.getPowerResults()) {
			// Indexes beyond the step's power result list are skipped, for example index 3 when
			// only 3 lists (0 to 2) exist.
			if (tsr == null || tsr.getPowerResults().size() <= i) {
				continue;
			}
			List<PowerResult> prList = tsr.getPowerResults().get(i);
			for (PowerResult pr : prList) {
				// Each reading type seen yields one PTR whose result is the reading at the same
				// position, unless an OMIT_DATA rule excludes it.
				for (int rts = 0; rts < pr.getReadingTypesSeen(); rts++) {
					if(excludeTest(ctx, pr.getPatternLabel(), pr.getPsLabel(), pr.getReadingTypes()[rts], testSuffix)){
						continue;
					}
					String tName = makeTestName(pr.getPatternLabel(), pr.getPsLabel(), pr.getReadingTypes()[rts],
							testSuffix);
					PTR ptr = new PTR();
					boolean newTest = !testNumbers.containsKey(tName);
					ptr.setTest_num(getTestNumber(tName));
					ptr.setTest_txt(tName);
					ptr.setResult(pr.getReadings()[rts]);
					ptr.setHead_num(pts.getDut().getHead());
					ptr.setSite_num(pts.getDut().getSite());
					if (eventStr != null && !eventStr.isEmpty()) {
						ptr.setAlarm_id(eventStr);
					}
					// Units come from the test name: any name containing volt gets V.
					if (tName.contains("volt")) {
						ptr.setUnits("V");
					} else if (tName.endsWith("cur")) {// endsWith, so names like curLeak get no unit
						ptr.setUnits("A");
					}
					ptrList.add(ptr);
					String limitSeq = pr.getPatternLabel();

					// Limits are looked up by test name, supply label and pattern label; with none
					// found the PTR is marked as having no limits.
					Pair<Float, Float> limit = pts.getTs().getLimit(tName, pr.getPsLabel(), limitSeq, infiniteMissingLimits);
					if (limit != null) {
						ptr.setLo_limit(limit.first);
						ptr.setHi_limit(limit.second);
					}else{
						ptr.setNoHighLimit(true);
						ptr.setNoLowLimit(true);
					}
					testCounts.increment();
				}
				// The channel kept is the one from the last power result processed, and it gates
				// all the extra PTRs below.
				channelStr = pr.getChannelNo();
			}
			// The power result list at this index is emptied after use, so any later part step
			// pointing at the same index finds nothing there.
			prList.clear();
		}
		if (channelStr != null) {
			try {
				// An unparsable channel skips only the Channel PTR; the wafer step, slot,
				// temperature and time PTRs are still written.
				int channel = Integer.parseInt(channelStr);
				PTR channelPtr = new PTR();
				String name = "Channel_" + testSuffix;
				channelPtr.setTest_num(getTestNumber(name));
				channelPtr.setTest_txt(name);
				Test test = getParametricTest(channelPtr);
				channelPtr.setResult((float) channel);
				channelPtr.setHead_num(pts.getDut().getHead());
				channelPtr.setSite_num(pts.getDut().getSite());
				channelPtr.setNoHighLimit(true);
				channelPtr.setNoLowLimit(true);
				channelPtr.setC_resfmt("%d");
				recordUser.processRecord(channelPtr, -1);
				addResult(testSummaries, channelPtr, test);
				testCounts.increment();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			// Wafer step and slot values are run-wide, so every part step with a channel repeats
			// them.
			if (ctx.waferStepNo != null) {
				
				makePtr("WaferStepNumber", ctx.waferStepNo, pts.getDut().getHead(), pts.getDut().getSite(), testCounts, testSummaries);
				
			}
			if (ctx.systemSlot != null) {
				makePtr("SystemSlot", ctx.systemSlot, pts.getDut().getHead(), pts.getDut().getSite(), testCounts, testSummaries);
			}
			if (pts.getTs().getThinChuckTempAvg() != null) {
				
				makePtr("AvgTemp_" + testSuffix, pts.getTs().getThinChuckTempAvg(),pts.getDut().getHead(), pts.getDut().getSite(), testCounts, testSummaries);
				
			}
			Statistics stepStats = pts.getTs().getStats();
			if (stepStats != null) {
				if (stepStats.getStartTime() != null) {
					// Step times are written as seconds since the epoch; a time getDate cannot
					// parse writes no PTR.
					Date start = getDate(stepStats.getStartTime());
					if (start != null)
						makePtr("StepStartTime_" + testSuffix, (float)(start.getTime() / 1000), pts.getDut().getHead(), pts.getDut().getSite(), testCounts, testSummaries);
				}
				if (stepStats.getFinishTime() != null) {
					Date end = getDate(stepStats.getFinishTime());
					if (end != null)
						makePtr("StepEndTime_" + testSuffix, (float)(end.getTime() / 1000), pts.getDut().getHead(), pts.getDut().getSite(), testCounts, testSummaries);
				}
			}
		}

		// Queued EOS and power PTRs come out after the FTRs and the channel-related PTRs of this
		// part step.
		ptrList.forEach(ptr -> {
			recordUser.processRecord(ptr, -1);
			Test test = getParametricTest(ptr);
			addResult(testSummaries, ptr, test);
		});

	}
	
	/**
	 * Writes one limitless PTR at once, registers it with the test list and summaries, and counts
	 * it toward the part's test count.
	 */
	private PTR makePtr(String tName, float result, short head, short site, Counter testCounts, Map<Test, BasicSummary<?>> testSummaries){
		PTR ptr = new PTR();
		ptr.setTest_num(getTestNumber(tName));
		ptr.setTest_txt(tName);
		ptr.setResult(result);
		ptr.setHead_num(head);
		ptr.setSite_num(site);
		Test test = getParametricTest(ptr);
		recordUser.processRecord(ptr, -1);
		addResult(testSummaries, ptr, test);
		testCounts.increment();
		return ptr;
	}

	/**
	 * Looks up the parametric test by number, name and type, creating and registering it when the
	 * list has none.
	 */
	private Test getParametricTest(PTR ptr) {

		Test test = testList.getTest(ptr.getTest_num(), ptr.getTest_txt(), ParametricTest.class, null);
		if (test == null) {
			test = new ParametricTest(ptr.getTest_num(), ptr.getTest_txt());
			testList.addTest(test);
		}

		return test;
	}

	/**
	 * Same lookup as getParametricTest, for functional tests.
	 */
	private Test getFunctionalTest(FTR ptr) {

		Test test = testList.getTest(ptr.getTest_num(), ptr.getTest_txt(), FunctionalTest.class, null);
		if (test == null) {
			test = new FunctionalTest(ptr.getTest_num(), ptr.getTest_txt());
			testList.addTest(test);
		}

		return test;
	}

	/**
	 * Starts a power event from its type and time attributes and appends it to the current step
	 * results, which must exist; an unknown type name throws IllegalArgumentException.
	 */
	private void startPowerEvent(ReadContext ctx, Iterator<Attribute> attIter) {

		PowerEvent event = new PowerEvent();
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPowerEventType":
				event.setType(PowerEventType.valueOf(nv.getValue()));
				break;

			case "tmPowerEventTime":
				event.setTime(nv.getValue());
				break;
			}
		}
		ctx.currentPowerEvent = event;
		ctx.currentTestStepResults.addPowerEvent(event);

	}

	private void addPowerEventValues(ReadContext ctx, Iterator<Attribute> attIter) {
		// An index above -1 means values were already read for this event; the warning is logged
		// but the new values still overwrite.
		if (ctx.currentPowerEvent.getIndex() > -1) {
			logger.warning("Already saw event values for power event");
		}
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPS_Label":
				ctx.currentPowerEvent.setLabel(nv.getValue());
				break;

			case "tmPowerEventTime":
				// The event index is read from an attribute named tmPowerEventTime; an empty value
				// leaves the index unchanged.
				if (!nv.getValue().isEmpty())
					ctx.currentPowerEvent.setIndex(Integer.parseInt(nv.getValue()));
				break;
			}
		}
	}

	/**
	 * Holds the pattern label, reading type and poll time on a new current PowerResult; readings
	 * and channel are added by later elements.
	 */
	private void startPowerResults(ReadContext ctx, Iterator<Attribute> attIter) {
		String patternLabel = null;
		String readingType = null;
		String pollTime = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPatternLabel":
				patternLabel = nv.getValue();
				break;

			case "strReadingType":
				readingType = nv.getValue();
				break;

			case "tmPollTime":
				pollTime = nv.getValue();
				break;
			}
		}

		PowerResult pr = new PowerResult();
		pr.setPatternLabel(patternLabel);
		pr.setReadingType(readingType);
		pr.setPollTime(pollTime);
		ctx.currentPowerResult = pr;

	}

	/**
	 * Sets the supply label and, only when an unIndex attribute is present, the index, then adds
	 * the pending result to the step results.
	 */
	private void addPowerValues(ReadContext ctx, Iterator<Attribute> attIter) {
		int index = -1;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strPS_Label":
				ctx.currentPowerResult.setPsLabel(nv.getValue());
				break;

			case "unIndex":
				index = Integer.parseInt(nv.getValue());
				break;
			}
		}

		// Without an index the result is not added, though its supply label has already been set.
		if (index == -1) {
			return;
		}
		ctx.currentPowerResult.setIndex(index);
		ctx.currentTestStepResults.addPowerResult(ctx.currentPowerResult);
	}

	/**
	 * Sets the channel of the current power result, warning when a different channel was already
	 * recorded for it.
	 */
	private void addPowerReading(ReadContext ctx, Iterator<Attribute> attIter) {
		String channel = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "unChannelNo":
				channel = nv.getValue();
				break;
			}
		}
		if (ctx.currentPowerResult.getChannelNo() != null
				&& !ctx.currentPowerResult.getChannelNo().equals(channel)) {
			logger.warning("For same power results saw old channel " + ctx.currentPowerResult.getChannelNo()
					+ " and new result " + channel);
		}
		ctx.currentPowerResult.setChannelNo(channel);
	}

	/**
	 * All three targets use the tmTempDateTime timestamp last captured from a wrapper element's
	 * attributes.
	 */
	private void addTempReading(ReadContext ctx, String value, boolean inTempReading, boolean inTempMin,
			boolean inTempMax) {
		if (inTempReading) {
			ctx.currentTempReading.addTempReading(ctx.beginningKeyValues.get("tmTempDateTime"), value);
		} else if (inTempMin) {
			ctx.currentTempReading.setMinReading(ctx.beginningKeyValues.get("tmTempDateTime"), value);
		} else if (inTempMax) {
			ctx.currentTempReading.setMaxReading(ctx.beginningKeyValues.get("tmTempDateTime"), value);
		}
	}

	/**
	 * Each GlobalTempReadings element starts a new reading tied to the current test step and kept
	 * for that step's summary block.
	 */
	private void startGlobalTempReadings(ReadContext ctx, Iterator<Attribute> attIter) {
		String tempSource = null;

		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strTempSource":
				tempSource = nv.getValue();
				break;
			}
		}
		GlobalTempReading tempReading = new GlobalTempReading();
		tempReading.setTempSource(tempSource);
		tempReading.setTestStep(ctx.currentTestStep);
		ctx.currentTempReading = tempReading;
		ctx.tempReadings.add(tempReading);
	}

	/**
	 * Each SBdInfo element adds a board; its numeric attributes are parsed as ints and its text
	 * fields arrive as later elements.
	 */
	private void startBoardInfo(ReadContext ctx, Iterator<Attribute> attIter) {
		ctx.currentBoardInfo = new BoardInfo();
		ctx.boards.add(ctx.currentBoardInfo);
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "nCM":
				ctx.currentBoardInfo.setCm(Integer.parseInt(nv.getValue()));
				break;
			case "nCMC":
				ctx.currentBoardInfo.setCmc(Integer.parseInt(nv.getValue()));
				break;

			case "nCMPG":
				ctx.currentBoardInfo.setCmpg(Integer.parseInt(nv.getValue()));
				break;

			case "nSlotNo":
				ctx.currentBoardInfo.setSlotNo(Integer.parseInt(nv.getValue()));
				break;
			}
		}
	}

	/**
	 * Selects the test step named by the global step number and gives it a fresh TestStepResults,
	 * replacing any earlier one on that step. The step must already exist from a TestSteps or
	 * SerialBitLabels element; otherwise the current results are cleared and power, event and
	 * statistics elements that follow have no target.
	 */
	private void startGlobalTestPlanInfo(ReadContext ctx, Iterator<Attribute> attIter) {
		short globalCumSeqNo = -1;
		short globalStepNumber = -1;
		short globalStepSeqNo = -1;
		short globalWaferStepNo = -1;
		try {

			while (attIter.hasNext()) {
				Attribute nv = attIter.next();
				switch (nv.getName().toString()) {
				case "unGlobCumSeqNo":
					globalCumSeqNo = Short.parseShort(nv.getValue());
					break;
				case "unGlobalStepNumber":
				case "unGlobalStepNo":
					globalStepNumber = Short.parseShort(nv.getValue());
					break;
				case "unGlobStepSeqNo":
					globalStepSeqNo = Short.parseShort(nv.getValue());
					break;

				case "unGlobWaferStepNo":
					globalWaferStepNo = Short.parseShort(nv.getValue());
					break;
				}
			}
			// The short step number is boxed to Short, matching the map's key type.
			TestStep ts = ctx.testSteps.get(globalStepNumber);
			if (ts == null) {
				this.logger.warning("Could not find test step for test step " + globalStepNumber);
				ctx.currentTestStepResults = null;
				return;
			}
			
			ctx.currentTestStep = ts;
			TestStepResults tsr = new TestStepResults();
			tsr.setTestStep(ts);
			ctx.currentTestStepResults = tsr;
			ts.setResults(tsr);

		} catch (NumberFormatException nfe) {
			// A bad number leaves the current step and results as they were.
			nfe.printStackTrace();
		}
	}

	/**
	 * Remembers the strName attribute for the Expression text that follows.
	 */
	private void startEosData(ReadContext ctx, Iterator<Attribute> attIter) {
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strName":
				ctx.currentEosName = nv.getValue();
				break;
			}
		}
	}

	/**
	 * The stored name is cleared after one use, so each Expression element pairs with its own
	 * name; with no current part step the value is dropped.
	 */
	private void addEosData(ReadContext ctx, String value) {
		if (ctx.currentPTS != null) {
			ctx.currentPTS.addEosResult(ctx.currentEosName, value);
			ctx.currentEosName = null;
		}
	}

	/**
	 * Each label is appended to the run-wide pin list, and its 1-based position is recorded both
	 * in the current pin group and on the current test step.
	 */
	private void addBitLabelValue(ReadContext ctx, String value) {
		if (ctx.pins == null) {
			ctx.pins = new ArrayList<>();
		}
		ctx.pins.add(value);
		ctx.currentPinGroup.getIndexes().add(Integer.valueOf(ctx.pins.size()));
		ctx.currentTestStep.addPin(ctx.pins.size());

	}

	/**
	 * Makes the pin group for the sequence label current, creating it with the next group index (0
	 * for the first), and makes the step for unSerBitStep current. A step not yet seen is created
	 * as a placeholder with -1 for its other numbers.
	 */
	private void addSerialBitLabel(ReadContext ctx, Iterator<Attribute> attIter) {
		String label = null;
		int bitStep = -1;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "strSequenceLabel":
				label = nv.getValue();
				break;

			case "unSerBitStep":
				bitStep = Integer.parseInt(nv.getValue());
				break;
			}
		}
		if (ctx.pinGroups == null) {
			ctx.pinGroups = new HashMap<>();
		}

		String finalLabel = label;
		// Inside computeIfAbsent the map still lacks the new entry, so size() gives the index
		// before insertion.
		PinGroup pinGroup = ctx.pinGroups.computeIfAbsent(label, l -> {
			PinGroup pg = new PinGroup();
			pg.setLabel(finalLabel);
			pg.setGroupIndex(ctx.pinGroups.size());
			pg.indexes = new ArrayList<>();
			return pg;
		});

		// A missing unSerBitStep stays -1 and is used as the step key.
		TestStep ts = ctx.testSteps.get(Short.valueOf((short) bitStep));
		if (ts == null) {
			ts = new TestStep(-1, bitStep, -1, -1);
			ctx.testSteps.put(Short.valueOf((short) bitStep), ts);
		}
		ctx.currentTestStep = ts;
		ctx.currentPinGroup = pinGroup;

	}

	/**
	 * Finds or creates the test step from the attributes and starts a new part step that links the
	 * current part to it. A bad number leaves currentPTS as it was.
	 */
	private void startPartTestStep(ReadContext ctx, Iterator<Attribute> attIter) {
		short unCumSeqNo = -1;
		short unStepNumber = -1;
		short unStepSeqNo = -1;
		short unWaferStepNo = -1;
		String stepLabel = null;

		try {
			while (attIter.hasNext()) {
				Attribute nv = attIter.next();
				switch (nv.getName().toString()) {
				case "unCumSeqNo":
					unCumSeqNo = Short.parseShort(nv.getValue());
					break;
				case "unStepNumber":
					unStepNumber = Short.parseShort(nv.getValue());
					break;
				case "unStepSeqNo":
					unStepSeqNo = Short.parseShort(nv.getValue());
					break;

				case "unWaferStepNo":
					unWaferStepNo = Short.parseShort(nv.getValue());
					break;
				case "strStepLabel":
					stepLabel = nv.getValue();
					break;

				}
			}
			// A placeholder step from addSerialBitLabel has a step sequence number of -1; the
			// first real TestSteps element fills in its numbers and label.
			TestStep ts = ctx.testSteps.get(Short.valueOf(unStepNumber));
			if (ts == null) {
				ts = new TestStep(unWaferStepNo, unStepNumber, unStepSeqNo, unCumSeqNo);
				ts.setLabel(stepLabel);
				ctx.testSteps.put(Short.valueOf(unStepNumber), ts);
			} else if (ts.getStepSeqNum() == -1) {// state of object did not get set
				ts.setStepNum(unStepNumber);
				ts.setStepSeqNum(unStepSeqNo);
				ts.setWaferStepNum(unWaferStepNo);
				ts.setCumSeqNum(unCumSeqNo);
				ts.setLabel(stepLabel);
			}

			// The part step is added to the step, so output later walks steps and filters their
			// part steps by part.
			PartTestStep newPTS = new PartTestStep();
			newPTS.setDut(ctx.currentPart);
			newPTS.setTs(ts);
			ts.addPartTestStep(newPTS);
			ctx.currentPTS = newPTS;

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

	}

	/**
	 * Creates a part from unDutColumn and unDutRow, applies any site attribute, and records the
	 * head/site pair used for SDRs and the extended-site check.
	 */
	private void startPart(ReadContext ctx, Iterator<Attribute> attIter) {
		String colStr = null;
		String rowStr = null;
		String cssStr = null;
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			switch (nv.getName().toString()) {
			case "unDutColumn":
				colStr = nv.getValue();
				break;
			case "unDutRow":
				rowStr = nv.getValue();
				break;
			case "CSS":
			case "Site":
			case "SITE":
				cssStr = nv.getValue();
				break;

			}
		}

		// Both coordinates must be present and parse as shorts for a part to be created.
		if (colStr != null && rowStr != null) {
			try {
				ctx.currentPart = new DUT(Short.parseShort(colStr), Short.parseShort(rowStr));
				ctx.parts.add(ctx.currentPart);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				logger.warning(nfe.toString());
			}
		}

		if (cssStr != null) {
			try {
				ctx.currentPart.setSite(Short.parseShort(cssStr));
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		ctx.headSites.put(ctx.currentPart.getHead(), ctx.currentPart.getSite());

	}

	/**
	 * Stores the average on the current temperature reading; for a thin_chuck source it also sets
	 * the step's average temperature used for the AvgTemp PTR.
	 */
	private void setTempAvg(ReadContext ctx, String value) {
		if (ctx.currentTempReading != null) {
			ctx.currentTempReading.setTempAvg(value);
			if (ctx.currentTempReading.getTempSource() != null
					&& ctx.currentTempReading.getTempSource().equals("thin_chuck") && ctx.currentTestStep != null) {
				try {
					Float temp = Float.parseFloat(value);
					ctx.currentTestStep.setThinChuckTempAvg(temp);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

		}
	}

	/**
	 * Stores a user-defined field under the name found in the wrapper's attributes and applies the
	 * ones that set MIR fields, limits, omit rules, wafer step or extended sites.
	 */
	private void setUDField(ReadContext ctx, String value) {
		// The name is read from the strUDFieldValue attribute, falling back to strUDFieldName.
		String name = ctx.beginningKeyValues.get("strUDFieldValue");
		if (name == null) {
			name = ctx.beginningKeyValues.get("strUDFieldName");
		}
		if (name != null) {
			if (ctx.udPairs == null) {
				ctx.udPairs = new HashMap<>();
			}
			ctx.udPairs.put(name, value);
			switch (name) {
			case "POWER_LIMITS":
				saveLimits(ctx, value);
				break;
			case "DEF_MIR_TST_TEMP":
				ctx.mir.setTst_temp(value);
				break;

			case "DEF_MIR_TEST_COD":
				ctx.mir.setTest_cod(value);
				break;

			case "DEF_MIR_PROT_COD":
				ctx.mir.setProt_cod(value);
				break;

			case "DEF_MIR_MODE_COD":
				ctx.mir.setMode_cod(value);
				break;

			case "DEF_MIR_EXEC_TYP":
				ctx.mir.setExec_typ(value);
				break;

			case "DEF_MIR_PROC_ID":
				ctx.mir.setProc_id(value);
				break;

			case "DEF_MIR_TSTR_TYP":
				ctx.mir.setTstr_typ(value);
				break;
				
			// Each OMIT_DATA field adds one rule; all rules are checked for every power test.
			case "OMIT_DATA":
				ctx.omitRules.add(OmitRule.makeRule(value));
				break;
				
			case "WaferStepNo":
				try {
					ctx.waferStepNo = (float) Integer.parseInt(value);

				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				break;
			// An unparsable extended-site count is reported and the counted number of sites is
			// used instead.
			case "DEF_EXTENDEDSITES":
				try {
					ctx.readExtendedSites = Integer.parseInt(value);

				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

		}
	}

	private void setTotalRunTime(ReadContext ctx, String value) {
		if (ctx.currentStats != null) {
			ctx.currentStats.setTotalRunTime(value);
		}
	}

	/**
	 * Converts a colon-separated run time into whole minutes for the MIR burn time, weighting
	 * fields from the right by 1, 60 and 3600: "01:30:15" gives 5415 seconds, so 90 minutes. A
	 * field that fails to parse is skipped without advancing the weight, so "1:x:15" gives 75
	 * seconds.
	 */
	private void setBurnTime(ReadContext ctx, String value) {
		value = value.replaceAll("Z", "");
		String[] parts = value.split(":");
		int m = parts.length - 1;
		int factor = 1;
		double secs = 0;
		for (int i = m; i >= 0; i--) {
			try {
				double v = Double.parseDouble(parts[i]);
				secs += factor * v;
				factor *= 60;
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		ctx.mir.setBurn_tim((int) (secs / 60d));
	}

	private void saveLimits(ReadContext ctx, String value) {
		ctx.limitRows.add(value);
	}

	/**
	 * Attributes accumulate across elements and are never cleared, so a key keeps its last value
	 * until a later element supplies it again.
	 */
	private void addBeginningKeyValue(ReadContext ctx, Iterator<Attribute> attIter) {
		if (ctx.beginningKeyValues == null) {
			ctx.beginningKeyValues = new LinkedHashMap<>();
		}
		while (attIter.hasNext()) {
			Attribute nv = attIter.next();
			ctx.beginningKeyValues.put(nv.getName().toString(), nv.getValue());
		}
	}

	/**
	 * Needs strPWMPinName from the PWMData attributes; the PWMData element's own text is ignored
	 * and each child's text is stored under its element name.
	 */
	private void addPWM(ReadContext ctx, String name, String value) {
		String pinName = ctx.beginningKeyValues.get("strPWMPinName");
		if (pinName == null) {
			this.logger.warning("Could not find PWM pin name for " + name + " " + value);
			return;
		}
		if (name.equals("PWMData")) {
			return;
		}
		ctx.currentPTS.addPwm(pinName, name, value);
	}

	/**
	 * The field name comes from the strFieldName attribute of the enclosing DIE_ID_Field element.
	 */
	private void addDieId(ReadContext ctx, String value) {
		String name = ctx.beginningKeyValues.get("strFieldName");
		ctx.currentPTS.addAnalysisValue(name, value);
	}

	/**
	 * Attaches new statistics to the step of the current step results, which must exist.
	 */
	private void startStepStatistics(ReadContext ctx) {
		ctx.currentStats = new Statistics();
		ctx.currentTestStepResults.getTestStep().setStats(ctx.currentStats);
	}

	/**
	 * Run statistics also become the current statistics, so times and yield read next are stored
	 * on them.
	 */
	private void startRunStatistics(ReadContext ctx) {
		ctx.runStats = new Statistics();
		ctx.currentStats = ctx.runStats;
	}

	private void startEosProcessing(ReadContext ctx) {

	}

	public void reportHeaderHandler() {
	}

	@Override
	public void abortReading() {

	}

	private RecordUser recordUser;
	private String args;
	private ReadContext ctx;

	/**
	 * Writes all collected records to the file through a RecordSaver and closes the stream when
	 * done; readFile must have run first.
	 */
	public void saveToStdf(File stdf) throws IOException {
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(stdf));) {
			RecordSaver saver = new RecordSaver(outputStream);
			saver.setSaveAllInfo(true);
			addRecordUser(saver);
			sendDataRecords();

		}
	}

	/**
	 * Runs one conversion end to end: picks the output file, sets transient options, reads the XML
	 * and writes STDF. With no output the file is the input's base name plus .stdf in the working
	 * directory, and a directory output puts that name inside it. Any failure is rethrown as a
	 * RuntimeException.
	 */
	public static void createDataFromXml(File inp, File stdf, String args) {
		String defaultName = FileUtils.getBaseName(inp) + ".stdf";

		BasicSummaryList.setGenerateSiteSummaries(false);
		if (stdf == null) {
			stdf = new File(defaultName);
		} else if (stdf.isDirectory()) {
			File outputDir = stdf;
			stdf = new File(outputDir, defaultName);
		}

		NewOptionsManager.getInstance().setTransientOption("Save All Test Info In Every Record");
		NewOptionsManager.getInstance().unsetTransientOption("Store Part Test Time As Test");
		NewOptionsManager.getInstance().setTransientOption("Allow Variable Limits");
		NewOptionsManager.getInstance().unsetTransientOption("Allow Multiple Tests Per Number");
		NewOptionsManager.getInstance().unsetTransientOption("Allow Multiple Tests Per Name");
		NewOptionsManager.getInstance().unsetTransientOption("Use UTC Instead of Local Time");

		DataFile df = new DataFile(stdf);
		XmlToStdf importer = new XmlToStdf();
		importer.args = args;

		try (InputStream is = new FileInputStream(inp);) {
			importer.readFile(is, df);

			importer.saveToStdf(stdf);
		} catch (Exception e) {

			throw new RuntimeException(e);
		} finally {
			// Transient options are restored even when reading or writing fails.
			NewOptionsManager.getInstance().restoreTransientOptions();
		}
	}

	/**
	 * Returns the license result for the last product checked; an exception while checking prints
	 * its message and returns false.
	 */
	private static boolean checkLicense() {
		System.out.println("Testing Licenses!");

		String products[] = {"xmltostdf"};

		boolean hasKey = false;
		try {
			CheckLicensing license = new CheckLicensing();
			
			for (String product : products) {

				hasKey = license.isOptionEnable(product);
				System.out.println(product + " has a valid license key? " + hasKey);
			}

		} catch (Exception ex) {
			System.out.println("Exception: " + ex.getMessage());

		}
		return hasKey;
	}
	
	public static XmlToStdf getInstance() {
		return instance;
	}

	/**
	 * These flags are static, so values set by main apply to every instance.
	 */
	public static boolean useCumSeqNum = false;
	public static boolean includeWaferStep = false;
	protected static boolean omitStrPatternLabel = false;
	protected static boolean omitFunctional = false;
	protected static boolean infiniteMissingLimits = false;
	
	private static final String version = "1.0.23";
	/**
	 * Parses the flags and paths, optionally checks the license, and converts. Exit codes: 1 for
	 * usage, 5 for no license, 2 for a missing input file, 4 for a missing output name, 3 for a
	 * failed conversion and 0 for success. Unknown arguments are ignored.
	 */
	public static void main(String[] args) {
		String expected = "Expected arguments [--use_cum_seq or --use_test_step] [--omit_odm_seq_nos] [--include_wafer_step] [--checklicense] [--infinitelimits][--omit_functional] -i <Input xml name> -o <output stdf name>";
		if (args.length < 1) {
			System.err.println(expected);
			System.exit(1);
		}
		boolean checkLicense = false;
		File input = null;
		File output = null;

		for (int argIndex = 0; argIndex < args.length; argIndex++) {
			switch (args[argIndex]) {
			case ("--use_cum_seq"):
				useCumSeqNum = true;
				break;
			case ("--use_test_step"):
				useCumSeqNum = false;
				break;
			case ("--include_wafer_step"):
				includeWaferStep = true;
				break;
			case ("--checklicense"):
				checkLicense = true;
				break;
			case ("--omit_odm_seq_nos"):
				omitStrPatternLabel = true;
				break;
			case ("--omit_functional"):
				omitFunctional = true;
				break;
			case ("--infinitelimits"):
				infiniteMissingLimits = true;
				break;
			case ("--input"):
			case ("-i"):
				// An input flag at the very end has no value and leaves the input unset, which
				// later ends in the usage exit.
				if (argIndex != args.length - 1) {
					input = new File(args[++argIndex]);
				}
				break;

			case ("--output"):
			case ("-o"):
				if (argIndex != args.length - 1) {
					output = new File(args[++argIndex]);
				} else {
					System.err.println("No output file name is provided, break");

				}
				break;

			}

		}

		if (checkLicense) {
			System.err.println("Version is " + version);
			if (!checkLicense()) {
				System.err.println("Could not find a valid license for xmltostdf");
				System.exit(5);
			}
		}
		// A run with only --checklicense passes the license check and then exits with code 1
		// without printing usage.
		if (args.length < 2 || input == null) {
			if(!checkLicense){
				System.err.println(expected);
			}
			System.exit(1);
		}

		if (!input.exists()) {
			System.err.println("XML file " + input.getAbsolutePath() + " does not exist");
			System.exit(2);
		}

		if (output == null) {
			System.err.println("Looks like the output file is missing.  Here is the complete set of arguments:");
			for (String s : args) {
				System.err.print(s);
				System.err.print(" ");
			}
			System.err.println("");
			System.exit(4);

		}

		Logger logger = Logger.getAnonymousLogger();
		logger.info("start");
		// An existing output file is deleted before conversion.
		if (output.exists()) {
			output.delete();
		}

		try {
			// The joined arguments are passed on so the ATR can record the command line.
			createDataFromXml(input, output, Arrays.stream(args).collect(Collectors.joining(" ")));
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(3);
		}

		logger.info("Finish");

		System.exit(0);
	}

	/**
	 * Stores context of when reading a particular xml file
	 * 
	 */
	private static class ReadContext {

		MIR mir = new MIR();
		MRR mrr = new MRR();
		SDR sdr = new SDR();

		/**
		 * Steps keyed by step number in first-seen order; this order drives every per-step loop
		 * during output.
		 */
		Map<Short, TestStep> testSteps = new LinkedHashMap<Short, TestStep>();
		List<DUT> parts = Lists.newArrayList();

		DUT currentPart = null;
		PartTestStep currentPTS = null;
		String waferId = null;
		String waferExec = null;

		/**
		 * Attribute values of wrapper elements, keyed by attribute name and shared across elements
		 * until overwritten.
		 */
		Map<String, String> beginningKeyValues = null;
		/**
		 * All user-defined fields by name; null until the first one is read, which makes makeWCR
		 * return null.
		 */
		Map<String, String> udPairs = null;

		TestStepResults currentTestStepResults = null;
		PowerResult currentPowerResult = null;
		PowerEvent currentPowerEvent = null;

		/**
		 * Statistics object that time, run-time and yield text is written to; null until the first
		 * statistics element.
		 */
		Statistics currentStats = null;
		String currentEosName;
		Statistics runStats = null;

		BoardInfo currentBoardInfo;
		List<BoardInfo> boards = Lists.newArrayList();

		TestStep currentTestStep = null;
		/**
		 * Every serial bit label in read order; a pin's PMR index is its 1-based position here.
		 */
		List<String> pins = null;
		Map<String, PinGroup> pinGroups = null;
		PinGroup currentPinGroup = null;

		Float waferStepNo = null;
		Float systemSlot = null;

		private List<GlobalTempReading> tempReadings = Lists.newArrayList();
		private GlobalTempReading currentTempReading = null;

		private List<ExternalVariable> externalVariables = Lists.newArrayList();
		private ExternalVariable currentExternalVariable = null;
		private List<String> limitRows = new ArrayList<>();
		/**
		 * Sorted head-to-site pairs with duplicates dropped; its size decides whether extended
		 * sites are declared.
		 */
		private Multimap<Short, Short> headSites = TreeMultimap.create();
		Integer readExtendedSites = null;
		List<OmitRule> omitRules = new ArrayList<>();

	}

	/**
	 * Parses timestamps with literal T and Z in the JVM's default time zone, returning null for
	 * null or unparsable text. The fraction is read as a millisecond count, so ".5" means 5
	 * milliseconds.
	 */
	private static Date getDate(String value) {
		if (value == null) {
			return null;
		}
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
		Date result = null;
		try {
			result = df.parse(value);
		} catch (ParseException pex) {
			System.err.println("Could not use date time " + value);
			return null;
		}
		return result;

	}

}
