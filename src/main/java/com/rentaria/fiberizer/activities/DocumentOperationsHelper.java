/*
 * Drives the save and open flows for the application's current document. It decides from the
 * document's URL which service owns it, then either shows a choice dialog or saves at once, and
 * hands the actual write to DocumentSaver. Every save goes through SavingAsyncTaskCallback, which
 * blocks user interaction while the save runs, reports errors and remarks as toasts, and forwards
 * success to the caller's SavingResultCallback. The ask-before-leaving and ask-before-opening
 * dialogs chain onto the save flow, so the caller's continuation runs after a successful save, or
 * at once when the user declines to save.
 */
package com.rentaria.fiberizer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.rentaria.fiberizer.Application;
import com.rentaria.fiberizer.DeserializationException;
import com.rentaria.fiberizer.DocumentsList;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.UserInteractionBlocker;
import com.rentaria.fiberizer.document.Document;
import com.rentaria.fiberizer.document.DocumentSaver;
import com.rentaria.filesystem.MimeType;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.utils.common.ExceptionsUtils;

public class DocumentOperationsHelper {

    /**
     * Continuation for a save flow. It runs after a successful save, or straight from
     * askAboutCurrentDocumentAndLeave when the user declines to save, and never on a save error or
     * a cancel.
     */
    public interface SavingResultCallback {
        void onSavingComplete();
    }

    /**
     * Continuation for openNewDocument. It runs only when the new document was deserialized and
     * made current; a read failure shows a toast instead.
     */
    public interface OpeningResultCallback {
        void onOpeningComplete();
    }

    /**
     * Used to build the dialogs, resolve strings and show toasts; it is also passed into each
     * SavingAsyncTaskCallback.
     */
    private final Context context;
    /**
     * Shared with each SavingAsyncTaskCallback, which blocks interaction for the length of an
     * asynchronous save.
     */
    private final UserInteractionBlocker userInteractionBlocker;
    /**
     * Tells which service owns a document URL and which service plays the preferred local role.
     */
    private final ServicesContainer servicesContainer;

    /**
     * Each of the three dependencies is checked for null before it is stored.
     */
    public DocumentOperationsHelper(Context context, UserInteractionBlocker userInteractionBlocker, ServicesContainer servicesContainer) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(userInteractionBlocker, "userInteractionBlocker");
        ExceptionsUtils.throwIfArgumentIsNull(servicesContainer, "servicesContainer");

        this.context = context;
        this.userInteractionBlocker = userInteractionBlocker;
        this.servicesContainer = servicesContainer;
    }

    /**
     * Save-as flow: a two-item dialog where only the first choice writes. It writes to the root of
     * the preferred local provider with a new UniqueNamesGenerator, whatever service the document
     * came from.
     */
    private void saveAsDocument(final SavingResultCallback resultCallback, final Document document, final Provider preferredLocalProvider) {

        // The positions in this array are the which values handled in the click switch below, so
        // reordering the items means reordering the cases.
        String[] items = { context.getString(R.string.save_locally), context.getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle( String.format( context.getString(R.string.document_saving), document.getName()) )
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item: 0 saves and 1 cancels. A two-item
                        // list can give no other index, hence the assertion.
                        switch (which) {
                            case 0: {
                                (new DocumentSaver()).saveDocumentAsync(
                                        document,
                                        preferredLocalProvider,
                                        DocumentSaver.Destination.ToRoot,
                                        new UniqueNamesGenerator(),
                                        new SavingAsyncTaskCallback(context, userInteractionBlocker, resultCallback)
                                );
                            } break;

                            case 1: {
                                // Do nothing
                            } break;

                            default:
                                assert false;
                                break;

                        }
                    }
                } );
        // The dialog is shown and the method returns at once; any save starts later from the click
        // handler.
        builder.create().show();
    }

    /**
     * Used when the owning service is remote and connected. It offers a local save to the root of
     * the preferred provider, a save to the document's original path on its own provider, or
     * cancel.
     */
    private void saveRemoteDocument(final SavingResultCallback resultCallback, final Document document, final Provider originalProvider, final Provider preferredLocalProvider) {
        // The three labels map to cases 0, 1 and 2 below in this order.
        String[] items = { context.getString(R.string.save_locally), context.getString(R.string.save_remotelly), context.getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle( String.format( context.getString(R.string.document_saving), document.getName()) )
               .setItems(items, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                           case 0: {
                               // Save locally
                               (new DocumentSaver()).saveDocumentAsync(
                                       document,
                                       preferredLocalProvider,
                                       DocumentSaver.Destination.ToRoot,
                                       new UniqueNamesGenerator(),
                                       new SavingAsyncTaskCallback(context, userInteractionBlocker, resultCallback)
                               );
                           } break;

                           // Targets the document's original location on the remote provider
                           // rather than the root of the local one.
                           case 1: {
                               // Save remotely
                               (new DocumentSaver()).saveDocumentAsync(
                                       document,
                                       originalProvider,
                                       DocumentSaver.Destination.ToOriginalPath,
                                       new UniqueNamesGenerator(),
                                       new SavingAsyncTaskCallback(context, userInteractionBlocker, resultCallback)
                               );
                           } break;

                           case 2: {
                               // Just do nothing
                           } break;

                           default:
                               assert false;
                               break;
                       }
                   }
               });
        builder.create().show();
    }

    /**
     * No dialog: the save starts at once. A remote document, whose service is offline by the time
     * this runs, goes to the root of the local provider passed in, and a local one goes back to its
     * original path.
     */
    private void saveRemoteOrLocalDocumentLocally(final SavingResultCallback resultCallback, final Document document, final Provider originalProvider, final boolean isDocumentRemote) {

        // Тихо сохраняем: локальный документ - в OriginalPath, документ с оффлайн удалённого сервиса - в корень
        {
            (new DocumentSaver()).saveDocumentAsync(
                    document,
                    originalProvider,
                    isDocumentRemote ? DocumentSaver.Destination.ToRoot : DocumentSaver.Destination.ToOriginalPath,
                    new UniqueNamesGenerator(),
                    new SavingAsyncTaskCallback(context, userInteractionBlocker, resultCallback)
            );
        }

    }

    /**
     * Used for a document whose URL matches no registered service, so there is no provider to
     * write it back through. The only save offered is a copy in the root of the preferred local
     * provider.
     */
    private void saveForeignDocumentLocally(final SavingResultCallback resultCallback, final Document document, final Provider preferredLocalProvider) {
        String[] items = { context.getString(R.string.save_locally), context.getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle( String.format( context.getString(R.string.foreign_document_saving_title), document.getName()) )
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // Save locally
                                (new DocumentSaver()).saveDocumentAsync(
                                        document,
                                        preferredLocalProvider,
                                        DocumentSaver.Destination.ToRoot,
                                        new UniqueNamesGenerator(),
                                        new SavingAsyncTaskCallback(context, userInteractionBlocker, resultCallback)
                                );
                            } break;

                            case 1: {
                                // Just do nothing
                            } break;

                            default:
                                assert false;
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Main save entry point: it classifies the current document and picks a flow. With no service
     * for the URL it shows the foreign dialog; a connected remote service gets the three-way
     * dialog; an offline remote one saves silently to the local root; a local one saves silently
     * to its original path. It throws IllegalStateException when no document is current.
     */
    public void askHowAndSaveCurrDocument(final SavingResultCallback resultCallback) {
        // The assertion only runs when assertions are enabled; otherwise a null callback is caught
        // when SavingAsyncTaskCallback is constructed.
        assert resultCallback != null;

        DocumentsList documentsList = Application.current().getDocumentsList();
        final Document document = documentsList.getCurrentDocument();
        if (document == null) {
            throw new IllegalStateException("we can't save nothing");
        }

        Service originalService = servicesContainer.getServiceForUrl(document.getUrlWithIds());
        // A null service means no registered service matches the URL; such documents are called
        // foreign here.
        final boolean isForeignDocument = originalService == null;
        // The !isForeignDocument test comes first, so isRemote is never called on a null service.
        final boolean isDocumentRemote = !isForeignDocument && originalService.isRemote();


        // ===========================================================================
        // ЛОКАЛЬНЫЕ ТРАКТОВКИ
        // ===========================================================================

        Service preferredLocalService = servicesContainer.getServiceForRole(ServicesContainer.ServiceRole.PreferredLocalService);
        // The local-save choices and the offline fallback both write through this service's
        // provider.
        assert !preferredLocalService.isRemote();

        // ===========================================================================
        // REMOTE СЕРВИС ДЛЯ СОХРАНЕНИЯ
        // ===========================================================================
        final boolean remoteServiceAvailable = isDocumentRemote && originalService.isConnected();



        // ===========================================================================
        // А ТЕПЕРЬ, СОХРАНЯЕМ ИЛИ СПРАШИВАЕМ ЧЕГО ХОЧЕТ ПОЛЬЗОВАТЕЛЬ
        // ===========================================================================
        if (remoteServiceAvailable) {
            // Есть удалённый сервис, который не оффлайн
            saveRemoteDocument(resultCallback, document, originalService.getProvider(), preferredLocalService.getProvider());
        }
        else {
            // Reached when the document is foreign, local, or remote with its service offline.
            if (isForeignDocument) {
                saveForeignDocumentLocally(resultCallback, document, preferredLocalService.getProvider());
            }
            else {
                // For an offline remote document the original provider is swapped for the
                // preferred local one, because the callee passes whatever provider it gets
                // straight to DocumentSaver.
                saveRemoteOrLocalDocumentLocally(resultCallback, document, isDocumentRemote ? preferredLocalService.getProvider() : originalService.getProvider(), isDocumentRemote);
            }
        }
    }

    /**
     * Save-as entry point: it always goes to the save-as dialog with the preferred local provider,
     * whether the document is foreign, local or remote. It throws IllegalStateException when no
     * document is current.
     */
    public void askHowAndSaveAsCurrDocument(final SavingResultCallback resultCallback) {
        assert resultCallback != null;

        DocumentsList documentsList = Application.current().getDocumentsList();
        final Document document = documentsList.getCurrentDocument();
        if (document == null) {
            throw new IllegalStateException("we can't save nothing");
        }

        servicesContainer.getServiceForUrl(document.getUrlWithIds());


        // ===========================================================================
        // ЛОКАЛЬНЫЕ ТРАКТОВКИ
        // ===========================================================================

        Service preferredLocalService = servicesContainer.getServiceForRole(ServicesContainer.ServiceRole.PreferredLocalService);
        assert !preferredLocalService.isRemote();

        saveAsDocument(resultCallback, document, preferredLocalService.getProvider());
    }

    /**
     * Asks whether to save the named document before leaving. Yes runs the full save flow and
     * continues only after a successful save; No continues at once; Cancel does nothing. If the
     * user cancels inside the save dialog, or the save fails, callback never runs.
     */
    public void askAboutCurrentDocumentAndLeave(String oldDocumentName, final SavingResultCallback callback)  {
        String[] items = { context.getString(R.string.yes), context.getString(R.string.no), context.getString(R.string.cancel) };
        AlertDialog.Builder builder = new AlertDialog.Builder( context );
        builder.setTitle(String.format(context.getString(R.string.apply_changes_before_proceeding), oldDocumentName))
                .setItems( items,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // Continuing waits for the save's completion, so leaving happens
                                // after the asynchronous write has succeeded, not while it is
                                // still running.
                                askHowAndSaveCurrDocument(new SavingResultCallback() {
                                    @Override
                                    public void onSavingComplete() {
                                        callback.onSavingComplete();
                                    }
                                });
                            }
                            break;

                            case 1: {
                                // No: callback gets onSavingComplete even though nothing was
                                // saved.
                                callback.onSavingComplete();
                            }
                            break;

                            case 2:
                                // Do nothing
                                break;

                            default:
                                // Should not be here
                                assert false;
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Same three-way question as askAboutCurrentDocumentAndLeave, but the continuation opens a new
     * document from the bytes, URL and MIME type given here. With Yes, the new document replaces
     * the current one only after the old one has saved successfully; with No it replaces it at
     * once.
     */
    public void askAboutCurrentDocumentAndOpenNew(final byte[] newDocumentData, final String newDocumentUrl, final MimeType newDocumentMimeType, String oldDocumentName, final OpeningResultCallback callback) {
        String[] items = { context.getString(R.string.yes), context.getString(R.string.no), context.getString(R.string.cancel) };
        AlertDialog.Builder builder =new AlertDialog.Builder(context);
        builder.setTitle(String.format(context.getString(R.string.apply_changes_before_opening_new_document), oldDocumentName))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // Save
                                askHowAndSaveCurrDocument(new SavingResultCallback() {
                                    @Override
                                    public void onSavingComplete() {
                                        // А теперь можно уже новый файл открыть
                                        openNewDocument(
                                                newDocumentData,
                                                newDocumentUrl,
                                                newDocumentMimeType,
                                                callback
                                        );
                                    }
                                });
                            } break;

                            // The new document replaces the current one in DocumentsList, so
                            // unsaved changes to the old one are dropped.
                            case 1: {
                                // Open new doc, but do not save old
                                openNewDocument(
                                        newDocumentData,
                                        newDocumentUrl,
                                        newDocumentMimeType,
                                        callback
                                );
                            } break;

                            case 2: {
                                // Just do nothing
                            } break;

                            default:
                                assert false;
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Deserializes the bytes into the current document of the shared DocumentsList, then notifies
     * callback. On DeserializationException a toast is shown and callback is not called, so any
     * flow chained on it stops there.
     */
    public void openNewDocument(byte[] newDocumentData, String newDocumentUrl, MimeType newDocumentMimeType, OpeningResultCallback callback) {
        try {
            DocumentsList docsList = Application.current().getDocumentsList();
            docsList.deserializeAndSetCurrentDocument(
                    newDocumentData,
                    newDocumentUrl,
                    newDocumentMimeType
            );

            // Unlike the save callbacks, callback may be null here.
            if (callback != null) {
                callback.onOpeningComplete();
            }
        } catch (DeserializationException ex) {
            (Toast.makeText( context, R.string.error_reading_file, Toast.LENGTH_SHORT ))
                  .show();
        }
    }

    /**
     * Adapter from DocumentSaver's callback to SavingResultCallback, created once per save. The
     * block taken in onSavingStart is released in onSavingEnd, so the two calls come in pairs.
     * Errors surface only as a toast and never reach resultCallback.
     */
    private static class SavingAsyncTaskCallback implements DocumentSaver.Callback {
        private final Context context;
        private final UserInteractionBlocker userInteractionBlocker;
        private final SavingResultCallback resultCallback;

        SavingAsyncTaskCallback(final Context context, final UserInteractionBlocker userInteractionBlocker, final SavingResultCallback resultCallback) {
            ExceptionsUtils.throwIfArgumentIsNull(context, "context");
            ExceptionsUtils.throwIfArgumentIsNull(userInteractionBlocker, "userInteractionBlocker");
            ExceptionsUtils.throwIfArgumentIsNull(resultCallback, "resultCallback");

            this.context = context;
            this.userInteractionBlocker = userInteractionBlocker;
            this.resultCallback = resultCallback;
        }

        @Override
        public void onSavingStart() {
            userInteractionBlocker.blockInteraction();
        }

        /**
         * The error code is not shown; every failure gets the same generic toast.
         */
        @Override
        public void onSavingError(DocumentSaver.Errors code) {
            (Toast.makeText(context, R.string.error_during_saving, Toast.LENGTH_SHORT)).show();
        }

        @Override
        public void onSavingSuccess(DocumentSaver.Remarks remarks) {
            // WasForcedToSaveToRoot still counts as success: the user is told the folder could not
            // be created, and resultCallback still runs.
            if (remarks == DocumentSaver.Remarks.WasForcedToSaveToRoot) {
                (Toast.makeText(context, R.string.cant_create_folder_will_save_to_root, Toast.LENGTH_SHORT)).show();
            }
            resultCallback.onSavingComplete();
        }

        @Override
        public void onSavingEnd() {
            // Releases the block taken in onSavingStart.
            userInteractionBlocker.unblockInteraction();
        }
    }

}
