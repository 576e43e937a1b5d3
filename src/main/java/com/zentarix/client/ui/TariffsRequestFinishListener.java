/*
 * Handles the completion of a tariffs request for a PlayerController. On success it stores the
 * ObjectsRoster found under "reqResult" into playerController.mTariffs while holding mTariffsLock,
 * then calls processTariffs under the same lock. On failure it reads the ErrorDescription from
 * "reqError", or builds a default one when there is no bundle, and logs it depending on the error
 * type.
 */
package com.zentarix.client.ui;

import android.os.Bundle;

import com.zentarix.client.model.ErrorDescription;
import com.zentarix.client.model.ObjectsRoster;

class TariffsRequestFinishListener implements IRequestsTracker.InternalRequestFinishListener {
    final PlayerController playerController;

    TariffsRequestFinishListener(PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void finishRequestHandling(Long who, boolean success, Bundle result) {
        if(success) {
            // The lock covers both the assignment and processTariffs, so other code synchronizing
            // on mTariffsLock never sees the new roster before it has been processed.
            synchronized (playerController.mTariffsLock) {
                playerController.mTariffs = result.<ObjectsRoster>getParcelable("reqResult");
                if(playerController.mTariffs != null)
                    playerController.mLog.debug(playerController.mTariffs.objectCount() + " tariffs received");
                else
                    playerController.mLog.debug("no tariffs received");

                // check if current tariff has to be changed
                playerController.processTariffs();
            }
        } else {
            ErrorDescription err;

            // With no result bundle there is no error to read, so a default ErrorDescription is
            // logged instead.
            if(result == null) {
                err = new ErrorDescription();
            } else
                err = result.<ErrorDescription>getParcelable("reqError");

            // Logical errors are always logged. Protocol errors are logged only for codes of 500
            // or above, and every other type is ignored.
            if(err.type() == ErrorDescription.ErrorType.ERR_LOGICAL)
                playerController.mLog.error(String.format("tariffs request returned error: %d", err.code()));
            else if(err.type() == ErrorDescription.ErrorType.ERR_PROTOCOL) {
                if(err.code() >= 500)
                    playerController.mLog.error(String.format("tariffs request returned HTTP error: %d", err.code()));
            }
        }
    }
}
