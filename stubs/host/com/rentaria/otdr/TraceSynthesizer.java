// Stand-in OTDR device's trace synthesizer: measures a simulated fibre and writes the trace as an SR-4731 Issue 2 file.
package com.rentaria.otdr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class TraceSynthesizer {

	private static final double LIGHT_SPEED = 299792458.0;

	/**
	 * A point of the simulated fibre: a loss (negative for a gainer) and a reflectance in dB, NaN
	 * when the point does not reflect.
	 */
	public static class FibreEvent {
		final double distanceKm;
		final double lossDb;
		final double reflectanceDb;

		public FibreEvent(double distanceKm, double lossDb, double reflectanceDb) {
			this.distanceKm = distanceKm;
			this.lossDb = lossDb;
			this.reflectanceDb = reflectanceDb;
		}
	}

	/**
	 * A simulated fibre: its events in order of distance; the last one is the far end.
	 */
	public static class Fibre {
		final List<FibreEvent> events;
		final double groupIndex;

		public Fibre(double groupIndex, FibreEvent... events) {
			this.groupIndex = groupIndex;
			this.events = Arrays.asList(events);
		}

		double endKm() {
			return events.get(events.size() - 1).distanceKm;
		}
	}

	/**
	 * Supplier, module and software fields are fixed strings, and the identity fields are copied
	 * from OtdrDevice, so every trace names the same device.
	 */
	private final String supplierName = "Rentaria", mainframeId = OtdrDevice.MAINFRAME_ID, mainframeSn = OtdrDevice.MAINFRAME_SN,
			moduleId = "SM-2", moduleSn = OtdrDevice.MODULE_SN, softwareRevision = "1.0", otherInfo = "synthesized trace";
	private String cableId = "", fiberId = "", originatingLocation = "", terminatingLocation = "", cableCode = "",
			operator = "", comment = "";
	private long dateTimeSeconds = System.currentTimeMillis() / 1000;

	private final double wavelengthNm;
	private final double pulseWidthNs;
	private final double rangeKm;
	private final double resolutionM;
	private final int averagingTimeS;

	public TraceSynthesizer(double wavelengthNm, double pulseWidthNs, double rangeKm, double resolutionM,
			int averagingTimeS) {
		this.wavelengthNm = wavelengthNm;
		this.pulseWidthNs = pulseWidthNs;
		this.rangeKm = rangeKm;
		this.resolutionM = resolutionM;
		this.averagingTimeS = averagingTimeS;
	}

	/** Fibre attenuation in dB/km, from 0.33 at 1310 nm to 0.19 at 1550 nm. */
	double attenuation() {
		return Math.max(0.17, 0.33 - (wavelengthNm - 1310) * (0.14 / 240));
	}

	/** Rayleigh backscatter coefficient for a 1 ns pulse, dB. */
	double backscatter() {
		return -79.4 - (wavelengthNm - 1310) * (2.3 / 240);
	}

	/** Peak height above the backscatter of a reflection, dB (5log10 scale). */
	double peakHeight(double reflectanceDb) {
		return 5 * Math.log10(1 + Math.pow(10, (reflectanceDb - backscatter()) / 10) / pulseWidthNs);
	}

	double dynamicRange() {
		return 20 + 5 * Math.log10(pulseWidthNs) + 2.5 * Math.log10(Math.max(1, averagingTimeS));
	}

	/** Trace levels in dB (top at 0), one per resolution step, noise from the given generator. */
	double[] levels(Fibre fibre, Random random) {
		// Levels come from a model of the fibre, not from a receiver. Backscatter falls with
		// attenuation and with each event's loss, each reflection adds a peak over two pulse
		// lengths, and Gaussian noise sets the floor. For example, 20 km at 0.5 m gives 40000
		// points.
		final int count = (int) Math.round(rangeKm * 1000 / resolutionM);
		final double pulseKm = pulseWidthNs * 1e-9 * LIGHT_SPEED / fibre.groupIndex / 2 / 1000;
		final double start = -peakHeight(-14) - 1;
		final double noise = Math.pow(10, (start - dynamicRange()) / 5);
		final double[] levels = new double[count];
		double top = -Double.MAX_VALUE;
		for (int i = 0; i < count; ++i) {
			final double km = i * resolutionM / 1000;
			double backscatterDb = start - attenuation() * Math.min(km, fibre.endKm());
			double reflection = 0;
			for (FibreEvent event : fibre.events) {
				final double into = (km - event.distanceKm) / pulseKm; // pulses past the event
				if (into < 0) break;
				final double base = Math.pow(10, backscatterDb / 5);
				if (!Double.isNaN(event.reflectanceDb) && into < 2) {
					reflection = (Math.pow(10, peakHeight(event.reflectanceDb) / 5) - 1) * base * Math.min(1, 2 - into);
				}
				backscatterDb -= event.lossDb * Math.min(1, into);
			}
			// the receiver's averaged noise: a band around the noise floor
			double power = (km <= fibre.endKm() ? Math.pow(10, backscatterDb / 5) : 0) + reflection
					+ noise * Math.max(0.3, 1 + 0.35 * random.nextGaussian());
			levels[i] = 5 * Math.log10(power);
			top = Math.max(top, levels[i]);
		}
		for (int i = 0; i < count; ++i) {
			levels[i] -= top;
		}
		return levels;
	}

	/** Measures the fibre: a complete SR-4731 file with the trace and its key events. */
	public byte[] synthesize(Fibre fibre, Random random) {
		final double[] levels = levels(fibre, random);
		final double timePerKm = fibre.groupIndex / LIGHT_SPEED * 1e13; // one-way, 100 ps units
		final double pulseKm = pulseWidthNs * 1e-9 * LIGHT_SPEED / fibre.groupIndex / 2 / 1000;
		final List<Block> blocks = new ArrayList<Block>();

		Block gen = new Block("GenParams");
		gen.chars("EN", 2).str(cableId).str(fiberId).u16(652).u16((int) Math.round(wavelengthNm));
		gen.str(originatingLocation).str(terminatingLocation).str(cableCode).chars("BC", 2).i32(0).i32(0);
		gen.str(operator).str(comment);
		blocks.add(gen);

		Block sup = new Block("SupParams");
		sup.str(supplierName).str(mainframeId).str(mainframeSn).str(moduleId).str(moduleSn).str(softwareRevision)
				.str(otherInfo);
		blocks.add(sup);

		Block fxd = new Block("FxdParams");
		fxd.i32((int) dateTimeSeconds).chars("km", 2).u16((int) Math.round(wavelengthNm * 10)).i32(0).i32(0);
		fxd.u16(1).u16((int) Math.round(pulseWidthNs)).i32((int) Math.round(resolutionM / 1000 * timePerKm * 10000));
		fxd.i32(levels.length).i32((int) Math.round(fibre.groupIndex * 100000));
		fxd.u16((int) Math.round(-backscatter() * 10)).i32(averagingTimeS * 1000).u16(averagingTimeS);
		fxd.i32((int) Math.round(rangeKm * timePerKm)).i32((int) Math.round(rangeKm * 10000)).i32(0);
		fxd.u16((int) Math.round((1 + dynamicRange()) * 1000)).u16(1000).u16(0);
		fxd.u16(20).u16(65000).u16(3000).chars("ST", 2).i32(0).i32(0).i32(0).i32(0);
		blocks.add(fxd);

		// Key events are copied from the fibre's definition instead of being found by analysing
		// the trace. Their positions, losses and reflectances are therefore exact and carry none
		// of the noise in the levels.
		Block keyEvents = new Block("KeyEvents");
		final List<FibreEvent> events = fibre.events;
		keyEvents.u16(events.size());
		double totalLoss = 0;
		double reflected = 0.0007 * (1 - Math.pow(10, -2 * attenuation() * fibre.endKm() / 10)); // backscatter
		for (int i = 0; i < events.size(); ++i) {
			final FibreEvent event = events.get(i);
			final boolean last = i == events.size() - 1;
			final boolean reflective = !Double.isNaN(event.reflectanceDb);
			final double previous = i > 0 ? events.get(i - 1).distanceKm : event.distanceKm;
			final double next = last ? Math.min(rangeKm, event.distanceKm + 4 * pulseKm) : events.get(i + 1).distanceKm;
			final double deadZone = 2.5 * pulseKm;
			final double leftOuter = i > 0 ? Math.max(previous + deadZone, event.distanceKm - 2) : event.distanceKm;
			final double leftInner = i > 0 ? Math.max(leftOuter, event.distanceKm - pulseKm / 2) : event.distanceKm;
			final double rightInner = Math.min(next, event.distanceKm + deadZone);
			final double rightOuter = last ? rightInner : Math.max(rightInner, Math.min(next - pulseKm / 2, event.distanceKm + 2));
			final double lossBefore = totalLoss + attenuation() * event.distanceKm;
			if (reflective) {
				reflected += Math.pow(10, (event.reflectanceDb - 2 * lossBefore) / 10);
			}
			keyEvents.u16(i + 1).i32((int) Math.round(event.distanceKm * timePerKm));
			keyEvents.u16((int) Math.round(i > 0 ? attenuation() * 1000 : 0));
			keyEvents.u16((int) Math.round((last ? 0 : event.lossDb) * 1000));
			keyEvents.i32(reflective ? (int) Math.round(event.reflectanceDb * 1000) : 0);
			keyEvents.chars((reflective ? "1" : "0") + (last ? "E" : "F") + "9999", 6).chars("LS", 2);
			for (double km : new double[] {leftOuter, leftInner, rightInner, rightOuter, event.distanceKm}) {
				keyEvents.i32((int) Math.round(km * timePerKm));
			}
			keyEvents.str("");
			if (!last) {
				totalLoss += event.lossDb;
			}
		}
		final double endToEndLoss = totalLoss + attenuation() * fibre.endKm();
		keyEvents.i32((int) Math.round(endToEndLoss * 1000)).i32(0).i32((int) Math.round(fibre.endKm() * timePerKm));
		keyEvents.u16((int) Math.round(-10 * Math.log10(reflected) * 1000)).i32(0)
				.i32((int) Math.round(fibre.endKm() * timePerKm));
		blocks.add(keyEvents);

		blocks.add(new Block("AnlParams").u16(500)); // fibre loss threshold, 0.001 dB/km

		Block dataPts = new Block("DataPts");
		dataPts.i32(levels.length).u16(1).i32(levels.length).u16(1000);
		for (double level : levels) {
			dataPts.u16((int) Math.max(0, Math.min(65535, Math.round(-level * 1000))));
		}
		blocks.add(dataPts);
		blocks.add(new Block("Cksum").u16(0));

		Block map = new Block("Map");
		int mapSize = 4 + 2 + 4 + 2;
		for (Block block : blocks) {
			mapSize += block.name.length() + 1 + 2 + 4;
		}
		map.u16(200).i32(mapSize).u16(blocks.size() + 1);
		for (Block block : blocks) {
			map.str(block.name).u16(200).i32(block.size());
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(map.toByteArray(), 0, map.size());
		for (Block block : blocks) {
			file.write(block.toByteArray(), 0, block.size());
		}
		final byte[] bytes = file.toByteArray();
		final int crc = crc16(bytes, bytes.length - 2);
		bytes[bytes.length - 2] = (byte) crc;
		bytes[bytes.length - 1] = (byte) (crc >> 8);
		return bytes;
	}

	/** CRC-16/CCITT (polynomial 0x1021, initial 0xFFFF) over the first length bytes. */
	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; ++i) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; ++bit) {
				crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	/** One SR-4731 block, little-endian, starting with its name. */
	private static class Block extends ByteArrayOutputStream {
		final String name;

		Block(String name) {
			this.name = name;
			str(name);
		}

		Block u16(int value) {
			write(value);
			write(value >> 8);
			return this;
		}

		Block i32(int value) {
			return u16(value).u16(value >> 16);
		}

		Block str(String value) {
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			write(bytes, 0, bytes.length);
			write(0);
			return this;
		}

		Block chars(String value, int length) {
			byte[] bytes = Arrays.copyOf(value.getBytes(StandardCharsets.ISO_8859_1), length);
			write(bytes, 0, length);
			return this;
		}
	}

	/** Writes the sample trace of the fibre, labelled as measured from Exchange A. */
	private void writeSample(File file, Fibre fibre, Random random, String cableId, String fiberId,
			String terminatingLocation, String cableCode, String comment, long dateTimeSeconds) throws IOException {
		this.cableId = cableId;
		this.fiberId = fiberId;
		this.originatingLocation = "Exchange A";
		this.terminatingLocation = terminatingLocation;
		this.cableCode = cableCode;
		this.operator = "Sample";
		this.comment = comment;
		this.dateTimeSeconds = dateTimeSeconds;
		Files.write(file.toPath(), synthesize(fibre, random));
	}

	/** Writes the app's three sample traces into the folder given (default src/main/res/raw). */
	public static void main(String[] args) throws IOException {
		final File folder = new File(args.length > 0 ? args[0] : "src/main/res/raw");
		folder.mkdirs();
		final double nan = Double.NaN;
		final Fibre access = new Fibre(1.4682, new FibreEvent(0, 0.35, -48), new FibreEvent(2.134, 0.08, nan),
				new FibreEvent(5.351, 0.45, -46), new FibreEvent(8.702, 0.12, nan), new FibreEvent(10.215, -0.06, nan),
				new FibreEvent(12.437, 0, -14));
		final Fibre trunk = new Fibre(1.4685, new FibreEvent(0, 0.3, -50), new FibreEvent(18.62, 0.1, nan),
				new FibreEvent(41.27, 0.5, -40), new FibreEvent(63.05, 0.15, nan), new FibreEvent(86.31, 0, -25));

		new TraceSynthesizer(1310, 10, 20, 0.5, 5).writeSample(new File(folder, "sample1310_lowdr.sor"), access,
				new Random(1310), "C-017", "F-04", "Cabinet 12", "ACC-48", "Access fibre", 1700000000L);
		new TraceSynthesizer(1550, 10, 20, 0.5, 5).writeSample(new File(folder, "sample1550_lowdr.sor"), access,
				new Random(1550), "C-017", "F-04", "Cabinet 12", "ACC-48", "Access fibre", 1700000300L);
		new TraceSynthesizer(1550, 1000, 120, 8, 60).writeSample(new File(folder, "sample_1550_long.sor"), trunk,
				new Random(86), "T-002", "F-11", "Exchange B", "TRK-96", "Trunk fibre", 1700003600L);
	}
}
