-- Custom tables of the project (rows exchanged with the BO), created at start if missing
create table if not exists ct_tax_bo (
    id bigserial primary key,
    pftvx_id bigint,
    taxcodeclient varchar,
    taxcodeemetteur varchar,
    taxcodeaccepteur varchar
);
create table if not exists ct_transaction_details (
    id bigserial primary key,
    trans_id bigint,
    trans_det_id bigint,
    table_retour varchar,
    trans_date timestamp,
    accep_code varchar,
    emet_code bigint,
    conca_id bigint,
    badge_libert_id bigint,
    badge_eurotoll_id bigint,
    is_station_pref boolean,
    prod_id bigint,
    prod_fam_id bigint,
    prod_tva_id bigint,
    prod_qtty numeric,
    prix_unit_ht numeric,
    prix_unit_ttc numeric,
    prix_tot_ht numeric,
    prix_tot_ttc numeric,
    statut_autofact varchar,
    statut_refact varchar,
    code_erreur varchar,
    edr_accep bigint,
    edr_client bigint,
    fact_autofact_code varchar,
    fact_refact_code varchar
);
create table if not exists ct_energeo_prodgestion (
    id bigserial primary key,
    prodId bigint,
    startDate timestamp
);
create table if not exists ct_export_logilec (
    id bigserial primary key,
    num_facture varchar,
    nom_fichier_plat varchar,
    noms_releves varchar,
    date_creation_facture timestamp,
    date_creation_fichier timestamp,
    statut_envoi_logilec varchar,
    message_erreur varchar,
    statut_di varchar
);
create table if not exists ct_cashontime_file (
    id bigserial primary key,
    filename varchar,
    date_traitement timestamp,
    retour varchar,
    num_facture varchar,
    erreurFichier varchar
);
create table if not exists ct_camt054_rejets (
    id bigserial primary key,
    ao_invoice_id bigint,
    date_representation timestamp
);
create table if not exists ct_operation_manuelle (
    id bigserial primary key,
    id_bo bigint,
    wallet_operation_id bigint,
    date_application timestamp,
    quantity numeric
);
create table if not exists itf_oc_bo_factures (
    id bigserial primary key,
    facture_id bigint,
    numero_facture varchar,
    dt_synchro_oc timestamp,
    dtemi timestamp,
    dtperdeb timestamp,
    dtperfin timestamp,
    export_success integer,
    mess_erreur varchar,
    idannulation bigint,
    methpaiement varchar,
    montant_ht numeric,
    montant_ttc numeric,
    montant_tva numeric,
    nblignesfraisoc bigint,
    nblignesfraisbo bigint,
    nblignesdet bigint,
    nblignesprestation bigint,
    accept_panonceau varchar,
    contrat_code varchar,
    type_client varchar
);
create table if not exists itf_oc_bo_fraisbo (
    id bigserial primary key,
    id_bo bigint,
    facture_id bigint
);
create table if not exists itf_oc_bo_fraisoc (
    id bigserial primary key,
    id_frais_oc bigint,
    facture_id bigint,
    frais_date timestamp,
    montant_ht numeric,
    montant_ttc numeric,
    taux_tva_id bigint,
    libelle_frais varchar
);
create table if not exists itf_oc_bo_prestations (
    id bigserial primary key,
    facture_id bigint,
    conca_code varchar,
    por_code varchar,
    fact_desc varchar,
    id_presta_bo bigint,
    montant_ht numeric,
    montant_ttc numeric,
    montant_tva numeric,
    taux_tva_id bigint
);
create table if not exists itf_oc_bo_details (
    id bigserial primary key,
    facture_id bigint,
    table_retour varchar,
    ttrad_id bigint,
    ttran_id bigint
);
