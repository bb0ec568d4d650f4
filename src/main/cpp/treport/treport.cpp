// Trace reports written as PDF with libharu: one section per trace with its name, its plot and
// tables of the parameters and events read from its SR-4731 data.
#include <algorithm>
#include <cstdio>
#include <ctime>
#include <fstream>

#include <hpdf.h>

#include "treport/treport.h"

namespace treport {

namespace {

const double MARGIN = 36, GAP = 10, TITLE_SIZE = 13, TEXT_SIZE = 7.5, ROW = 10.5;

const char *const EVENT_KINDS[] = {"Reflective", "Splice", "Splice (gain)", "Line", "Line", "End",
	"End, reflective", "Out of range", "Landmark", "Landmark, end", "Unknown"};

struct Row { std::string label, value; };

std::string format(const char *fmt, double value) {
	char text[64];
	snprintf(text, sizeof text, fmt, value);
	return text;
}

std::string dateTime(uint32_t seconds) {
	time_t t = seconds;
	struct tm tm;
	char text[32];
	gmtime_r(&t, &tm);
	strftime(text, sizeof text, "%Y-%m-%d %H:%M UTC", &tm);
	return text;
}

// SR-4731 strings are Latin-1 (each byte one character, as sorinfo reads them); the text is UTF-8.
std::string utf8(const std::string &latin1) {
	std::string result;
	for (unsigned char c : latin1) {
		if (c >= 0x80) result += (char)(0xC0 | c >> 6);
		result += (char)(c >= 0x80 ? 0x80 | (c & 0x3F) : c);
	}
	return result;
}

std::string reflectance(int32_t value) { return value == 0 ? "-" : format("%.3f", value / 1000.0); }

std::string averagingTime(unsigned seconds) {
	char text[32];
	snprintf(text, sizeof text, "%u:%02u", seconds / 60, seconds % 60);
	return text;
}

// The trace's summary: what the brief report shows and the full report begins with.
std::vector<Row> summary(const sor::SorData &sor) {
	std::vector<Row> rows = {
		{"Date", dateTime(sor.fxd.dateTime)},
		{"Wavelength, nm", format("%.1f", sor.fxd.wavelength / 10.0)},
		{"Pulse width, ns", format("%.0f", sor.pulseWidth())},
		{"Range, km", format("%.3f", sor.distanceRange())},
		{"Fiber length, km", sor.eventsCount() ? format("%.4f", sor.length()) : "-"},
		{"End-to-end loss, dB", format("%.3f", sor.keyEvents.endToEndLoss / 1000.0)},
		{"ORL, dB", format("%.3f", sor.keyEvents.orl / 1000.0)},
		{"Events", format("%.0f", sor.eventsCount())},
	};
	return rows;
}

std::vector<Row> parameters(const sor::SorData &sor) {
	std::vector<Row> rows = summary(sor);
	std::vector<Row> more = {
		{"Resolution, m", format("%.3f", sor.sampleSpacingKm() * 1000)},
		{"Refraction index", format("%.5f", sor.fxd.groupIndex / 100000.0)},
		{"Backscatter coefficient, dB", format("%.1f", sor.backscatterCoefficient())},
		{"Averaging time", averagingTime(sor.fxd.averagingTime)},
		{"Averages", format("%.0f", sor.fxd.averages)},
		{"Loss threshold, dB", format("%.3f", sor.fxd.lossThreshold / 1000.0)},
		{"Reflectance threshold, dB", format("%.3f", -sor.fxd.reflectanceThreshold / 1000.0)},
		{"End of fiber threshold, dB", format("%.3f", sor.fxd.endOfFiberThreshold / 1000.0)},
		{"Cable ID", utf8(sor.gen.cableId)},
		{"Fiber ID", utf8(sor.gen.fiberId)},
		{"Fiber type", format("G.%.0f", sor.gen.fiberType)},
		{"Cable code", utf8(sor.gen.cableCode)},
		{"Originating location", utf8(sor.gen.originatingLocation)},
		{"Terminating location", utf8(sor.gen.terminatingLocation)},
		{"Operator", utf8(sor.gen.operatorName)},
		{"Comment", utf8(sor.gen.comment)},
		{"Supplier", utf8(sor.sup.supplierName)},
		{"Mainframe ID", utf8(sor.sup.mainframeId)},
		{"Mainframe S/N", utf8(sor.sup.mainframeSn)},
		{"Module ID", utf8(sor.sup.moduleId)},
		{"Module S/N", utf8(sor.sup.moduleSn)},
		{"Software", utf8(sor.sup.softwareRevision)},
	};
	rows.insert(rows.end(), more.begin(), more.end());
	return rows;
}

std::vector<std::string> eventRow(const sor::SorData &sor, size_t i) {
	const sor::Event &e = sor.keyEvents.events[i];
	return {format("%.0f", i + 1.0), EVENT_KINDS[sor.eventKind(i)], format("%.4f", sor.eventKm(i)),
		format("%.3f", e.loss / 1000.0), reflectance(e.reflectance), format("%.3f", e.attenuation / 1000.0),
		format("%.3f", sor.cumulativeLoss(i))};
}

const char *const EVENT_COLUMNS[] = {"#", "Type", "Distance, km", "Loss, dB", "Reflectance, dB",
	"Attenuation, dB/km", "Cumulative loss, dB"};
const double EVENT_WIDTHS[] = {0.05, 0.19, 0.14, 0.12, 0.15, 0.17, 0.18};

void onError(HPDF_STATUS, HPDF_STATUS, void *failed) { *static_cast<bool *>(failed) = true; }

// One PDF document being written: pages of the reporter's orientation, filled top down.
class Writer {
public:
	Writer(const TraceReporter &reporter) : reporter(reporter) {
		pdf = HPDF_New(onError, &failed);
		if (!pdf) return;
		HPDF_SetCompressionMode(pdf, HPDF_COMP_ALL);
		bool embed = reporter.embedFont != DONT_EMBED_FONT;
		if (embed) {
			HPDF_UseUTFEncodings(pdf);
			HPDF_SetCurrentEncoder(pdf, "UTF-8");
		}
		// libharu embeds only the glyphs used, so embedding means a subset either way.
		const char *name = std::ifstream(reporter.fontFile).good()
			? HPDF_LoadTTFontFromFile(pdf, reporter.fontFile.c_str(), embed ? HPDF_TRUE : HPDF_FALSE) : nullptr;
		font = name ? HPDF_GetFont(pdf, name, embed ? "UTF-8" : "WinAnsiEncoding") : nullptr;
		ascii = !embed;
		width = reporter.orientation == LANDSCAPE ? 841.89 : 595.276; // A4
		height = reporter.orientation == LANDSCAPE ? 595.276 : 841.89;
	}

	~Writer() { if (pdf) HPDF_Free(pdf); }

	bool ok() const { return pdf && font && !failed; }

	void newPage() {
		page = HPDF_AddPage(pdf);
		HPDF_Page_SetSize(page, HPDF_PAGE_SIZE_A4,
			reporter.orientation == LANDSCAPE ? HPDF_PAGE_LANDSCAPE : HPDF_PAGE_PORTRAIT);
		width = HPDF_Page_GetWidth(page);
		height = HPDF_Page_GetHeight(page);
		top = height - MARGIN;
	}

	// Starts a section on a new page unless the current page has the given room left.
	void section(const std::string &title, double room) {
		bool empty = page && top >= height - MARGIN;
		if (!page || (!empty && top - room < MARGIN)) newPage();
		else if (!empty) top -= 2 * GAP;
		text(MARGIN, top - TITLE_SIZE, TITLE_SIZE, title, width - 2 * MARGIN);
		top -= TITLE_SIZE + 4;
		HPDF_Page_SetLineWidth(page, 0.8);
		HPDF_Page_MoveTo(page, MARGIN, top);
		HPDF_Page_LineTo(page, width - MARGIN, top);
		HPDF_Page_Stroke(page);
		top -= GAP;
	}

	// Draws the plot with its top left corner at (x, top) scaled to the given width.
	double plot(const TraceRenderer &renderer, double x, double plotWidth) {
		double plotHeight = plotWidth * renderer.height / renderer.width;
		HPDF_Image image = HPDF_LoadRawImageFromMem(pdf, renderer.rgb.data(), renderer.width,
			renderer.height, HPDF_CS_DEVICE_RGB, 8);
		if (image) HPDF_Page_DrawImage(page, image, x, top - plotHeight, plotWidth, plotHeight);
		HPDF_Page_SetLineWidth(page, 0.5);
		HPDF_Page_Rectangle(page, x, top - plotHeight, plotWidth, plotHeight);
		HPDF_Page_Stroke(page);
		return plotHeight;
	}

	// A two-column table of labels and values from (x, y) down; returns its height.
	double table(const std::vector<Row> &rows, double x, double y, double tableWidth) {
		double labelWidth = tableWidth * 0.48;
		for (size_t i = 0; i < rows.size(); ++i) {
			double rowTop = y - i * ROW;
			if (i % 2 == 0) shade(x, rowTop - ROW, tableWidth, ROW);
			text(x + 2, rowTop - ROW + 3, TEXT_SIZE, rows[i].label, labelWidth - 4);
			text(x + labelWidth, rowTop - ROW + 3, TEXT_SIZE, rows[i].value, tableWidth - labelWidth - 2);
		}
		frame(x, y - rows.size() * ROW, tableWidth, rows.size() * ROW);
		return rows.size() * ROW;
	}

	// The events table under the section so far, continued on new pages as needed.
	void events(const sor::SorData &sor, const std::string &name) {
		size_t i = 0;
		do {
			if (top - 2 * ROW < MARGIN) section(name + " (continued)", height);
			double tableWidth = width - 2 * MARGIN, x = MARGIN, y = top;
			shade(MARGIN, top - ROW, tableWidth, ROW);
			for (int c = 0; c < 7; ++c) {
				text(x + 2, top - ROW + 3, TEXT_SIZE, EVENT_COLUMNS[c], EVENT_WIDTHS[c] * tableWidth - 4);
				x += EVENT_WIDTHS[c] * tableWidth;
			}
			top -= ROW;
			for (; i < sor.eventsCount() && top - ROW >= MARGIN; ++i, top -= ROW) {
				std::vector<std::string> cells = eventRow(sor, i);
				x = MARGIN;
				for (int c = 0; c < 7; ++c) {
					text(x + 2, top - ROW + 3, TEXT_SIZE, cells[c], EVENT_WIDTHS[c] * tableWidth - 4);
					x += EVENT_WIDTHS[c] * tableWidth;
				}
			}
			frame(MARGIN, top, tableWidth, y - top);
		} while (i < sor.eventsCount());
	}

	bool save(std::vector<uint8_t> &out) {
		if (!ok() || HPDF_SaveToStream(pdf) != HPDF_OK) return false;
		std::vector<uint8_t> bytes(HPDF_GetStreamSize(pdf));
		HPDF_UINT32 size = bytes.size();
		if (HPDF_ReadFromStream(pdf, bytes.data(), &size) != HPDF_OK && size != bytes.size()) return false;
		if (failed) return false;
		bytes.resize(size);
		out.swap(bytes);
		return true;
	}

	const TraceReporter &reporter;
	HPDF_Doc pdf = nullptr;
	HPDF_Font font = nullptr;
	HPDF_Page page = nullptr;
	double width = 0, height = 0, top = 0;
	bool failed = false, ascii = false;

private:
	// Writes text cut to fit maxWidth; with a font not embedded only ASCII is kept.
	void text(double x, double y, double size, std::string value, double maxWidth) {
		if (ascii)
			for (char &c : value) if (static_cast<unsigned char>(c) > 126) c = '?';
		HPDF_Page_SetFontAndSize(page, font, size);
		while (!value.empty() && HPDF_Page_TextWidth(page, value.c_str()) > maxWidth) {
			size_t cut = value.size() - 1;
			while (cut > 0 && (static_cast<unsigned char>(value[cut]) & 0xC0) == 0x80) --cut;
			value.erase(cut);
		}
		if (value.empty()) return;
		HPDF_Page_BeginText(page);
		HPDF_Page_TextOut(page, x, y, value.c_str());
		HPDF_Page_EndText(page);
	}

	void shade(double x, double y, double w, double h) {
		HPDF_Page_SetGrayFill(page, 0.9);
		HPDF_Page_Rectangle(page, x, y, w, h);
		HPDF_Page_Fill(page);
		HPDF_Page_SetGrayFill(page, 0);
	}

	void frame(double x, double y, double w, double h) {
		HPDF_Page_SetLineWidth(page, 0.5);
		HPDF_Page_Rectangle(page, x, y, w, h);
		HPDF_Page_Stroke(page);
	}
};

bool generate(TraceReporter &reporter, const TracesList &list, bool full) {
	Writer writer(reporter);
	if (!writer.ok()) return false;
	if (list.empty()) writer.newPage();
	for (const Trace &trace : list) {
		double usable = writer.width - 2 * MARGIN, plotWidth = usable * (full ? 0.58 : 0.6);
		double plotHeight = plotWidth * trace.renderer->height / trace.renderer->width;
		// Full sections begin on a new page; brief ones follow each other while a page has room.
		writer.section(trace.name, full ? 1e9 : TITLE_SIZE + 4 + GAP + plotHeight);
		double tableX = MARGIN + plotWidth + GAP, tableWidth = usable - plotWidth - GAP, y = writer.top;
		writer.plot(*trace.renderer, MARGIN, plotWidth);
		double tableHeight = writer.table(full ? parameters(*trace.sor) : summary(*trace.sor), tableX, y, tableWidth);
		writer.top = y - std::max(plotHeight, tableHeight) - GAP;
		if (full) writer.events(*trace.sor, trace.name);
	}
	return writer.save(reporter.pdf);
}

} // namespace

bool addTrace(TracesList &list, const uint8_t *sorData, size_t size, const std::string &name,
              TraceRenderer *renderer) {
	std::unique_ptr<TraceRenderer> owned(renderer);
	try {
		std::unique_ptr<sor::SorData> sor(sor::parse(sorData, size));
		list.push_back(Trace{std::move(sor), name, std::move(owned)});
		return true;
	} catch (const sor::FormatError &) {
		return false;
	}
}

bool generateFullReport(TraceReporter &reporter, const TracesList &list) { return generate(reporter, list, true); }

bool generateBriefReport(TraceReporter &reporter, const TracesList &list) { return generate(reporter, list, false); }

} // namespace treport
