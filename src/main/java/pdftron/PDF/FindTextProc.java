package pdftron.PDF;

/**
 * Interface class.
 * <p>
 * Callback through which find text results are returned.
 */
public interface FindTextProc {
	/***
	 * Called with the result of a 'find text' operation.
	 *	@param foundMatch indicates if a match was found.
	 *	@param matchQuad the selection for the match.
	 *	@param userData an optional user defined value.
	 */
	void handleFindText(boolean foundMatch, PDFViewCtrl.Selection matchQuad, Object userData);
}
