/*
 * Copies the active account's sorted headed player list into a list of its own when constructed;
 * with no active account, the list stays null.
 */
package com.brivivik.whs.model.player;

import com.brivivik.whs.model.account.IMoxi;
import com.brivivik.whs.model.account.IMoxiAccount;
import com.brivivik.whs.model.account.MoxiAccount;

import java.util.ArrayList;
import java.util.List;

public class PlayerSelector 
{
    ArrayList<IMoxi> _players;
    
    public PlayerSelector()
    {
        IMoxiAccount account = MoxiAccount.activeAccount();
        if (account != null) {
            List<IMoxi> players = account.getSortedHeadedMoxis();

            // Elements are added to a list this selector owns, so changes here do not alter the
            // list the account returned.
            _players = new ArrayList<IMoxi>();

            for(IMoxi player : players) {
                _players.add(player);
            }
        }
    }
}
