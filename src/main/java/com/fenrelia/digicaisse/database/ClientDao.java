/*
 * Custom ORMLite DAO for Client. Its delete override removes the client's addresses, then its
 * phones, and only then the client row. It builds its own Address and Phone DAOs from the same
 * connection source in the constructor.
 */
package com.fenrelia.digicaisse.database;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ClientDao extends BaseDaoImpl<Client, Integer> {
	private final Dao<Address, Integer> addressDao;
    private final Dao<Phone, Integer> phoneDao;

    public ClientDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Client.class);
        this.addressDao = DaoManager.createDao(connectionSource, Address.class);
        this.phoneDao = DaoManager.createDao(connectionSource, Phone.class);
    }

	@Override
	public int delete(Client client) throws SQLException {
        // Children are removed first by matching their client column to client.id. Deleting the
        // client first would leave addresses and phones pointing at a missing row.
        DeleteBuilder<Address, Integer> addressesDeleteBuilder = addressDao.deleteBuilder();
        addressesDeleteBuilder.where().eq(Address.CLIENT_FIELD, client.id);
        addressDao.delete(addressesDeleteBuilder.prepare());

        DeleteBuilder<Phone, Integer> phonesDeleteBuilder = phoneDao.deleteBuilder();
        // Uses the literal column name client_id, which must match Phone's foreign column, while
        // the address delete uses Address.CLIENT_FIELD.
        phonesDeleteBuilder.where().eq("client_id", client.id);
        phoneDao.delete(phonesDeleteBuilder.prepare());
        // Returns only the count from the client row delete, not the number of addresses or phones
        // removed.
        return super.delete(client);
    }
}
