/*
 * Part of the plain vCenter stand-in for VMware's vSphere Web Services SDK (com.vmware.vim25, not
 * served): the port VimService hands out. It is a JAX-WS BindingProvider as the SDK's port is; its
 * request context takes the endpoint address, which chooses the inventory that answers (see
 * VimService). It keeps the session of one login, the container views and the pages of results not
 * yet fetched.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;

class InventoryVimPort implements VimPortType, BindingProvider {

	/** the size of a page of results when the options give none */
	private static final int DEFAULT_PAGE_SIZE = 100;

	private static final List<String> LOCALES = Arrays.asList("en", "de", "fr", "ja", "ko", "zh_CN", "zh_TW", "es");

	private final Map<String, Object> requestContext = new HashMap<String, Object>();

	private final Map<String, Object> responseContext = new HashMap<String, Object>();

	private String address;

	private Inventory inventory;

	private boolean loggedIn;

	private final Map<String, List<ManagedObjectReference>> views = new HashMap<String, List<ManagedObjectReference>>();

	private final Map<String, List<ObjectContent>> pendingResults = new HashMap<String, List<ObjectContent>>();

	private int lastId;

	/**
	 * @return the inventory of the vCenter at the endpoint address, chosen anew when the address changed
	 */
	private Inventory inventory() {
		String endpoint = (String) requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
		if (inventory == null || !Objects.equals(endpoint, address)) {
			inventory = Inventory.forEndpoint(endpoint);
			address = endpoint;
			loggedIn = false;
			views.clear();
			pendingResults.clear();
		}
		return inventory;
	}

	private void check(ManagedObjectReference _this, String value) throws RuntimeFaultFaultMsg {
		inventory();
		if (_this == null || !value.equals(_this.getValue())) {
			throw new RuntimeFaultFaultMsg("The object " + (_this == null ? null : _this.getValue()) + " is not a " + value + ".");
		}
	}

	private void checkSession() throws RuntimeFaultFaultMsg {
		if (!loggedIn) {
			throw new RuntimeFaultFaultMsg("The session is not authenticated.");
		}
	}

	@Override
	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		check(_this, Inventory.SERVICE_INSTANCE);
		ServiceContent content = new ServiceContent();
		content.setAbout(inventory.about);
		content.setRootFolder(inventory.rootFolder.ref);
		content.setPropertyCollector(reference("PropertyCollector", Inventory.PROPERTY_COLLECTOR));
		content.setViewManager(reference("ViewManager", Inventory.VIEW_MANAGER));
		content.setSessionManager(reference("SessionManager", Inventory.SESSION_MANAGER));
		return content;
	}

	private static ManagedObjectReference reference(String type, String value) {
		ManagedObjectReference ref = new ManagedObjectReference();
		ref.setType(type);
		ref.setValue(value);
		return ref;
	}

	/**
	 * login returns nothing here, while the SDK's login returns the UserSession of the new
	 * session.
	 */
	@Override
	public void login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
		check(_this, Inventory.SESSION_MANAGER);
		if (locale != null && !LOCALES.contains(locale)) {
			throw new InvalidLocaleFaultMsg("A specified locale is invalid: " + locale);
		}
		if (userName == null || !userName.equalsIgnoreCase(inventory.user) || !inventory.password.equals(password)) {
			throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
		}
		loggedIn = true;
	}

	@Override
	public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		check(_this, Inventory.SESSION_MANAGER);
		checkSession();
		loggedIn = false;
		views.clear();
		pendingResults.clear();
	}

	@Override
	public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container, List<String> type,
			boolean recursive) throws RuntimeFaultFaultMsg {
		check(_this, Inventory.VIEW_MANAGER);
		checkSession();
		Inventory.Entity entity = container == null ? null
				: Inventory.ROOT_FOLDER.equals(container.getValue()) ? inventory.rootFolder : inventory.entities.get(container.getValue());
		if (entity == null) {
			throw new RuntimeFaultFaultMsg("The object " + (container == null ? null : container.getValue())
					+ " has already been deleted or has not been completely created.");
		}
		ManagedObjectReference view = reference("ContainerView", "session[" + (++lastId) + "]");
		views.put(view.getValue(), inventory.contents(entity, type, recursive));
		return view;
	}

	@Override
	public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		inventory();
		checkSession();
		if (_this == null || views.remove(_this.getValue()) == null) {
			throw new RuntimeFaultFaultMsg("The object " + (_this == null ? null : _this.getValue())
					+ " has already been deleted or has not been completely created.");
		}
	}

	@Override
	public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet, RetrieveOptions options)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		check(_this, Inventory.PROPERTY_COLLECTOR);
		checkSession();
		List<ObjectContent> found = new ArrayList<ObjectContent>();
		for (PropertyFilterSpec spec : specSet) {
			for (PropertySpec propertySpec : spec.getPropSet()) {
				for (String path : propertySpec.getPathSet()) {
					if (!Inventory.serves(propertySpec.getType(), path)) {
						throw new InvalidPropertyFaultMsg("Invalid property: " + propertySpec.getType() + "." + path);
					}
				}
			}
			new Traversal(spec, found).run();
		}
		if (found.isEmpty()) {
			return null;
		}
		int pageSize = options == null || options.getMaxObjects() == null || options.getMaxObjects() <= 0 ? DEFAULT_PAGE_SIZE
				: options.getMaxObjects();
		String token = "token-" + (++lastId);
		pendingResults.put(token, found);
		return nextPage(token, pageSize);
	}

	@Override
	public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		check(_this, Inventory.PROPERTY_COLLECTOR);
		checkSession();
		if (!pendingResults.containsKey(token)) {
			throw new InvalidPropertyFaultMsg("Invalid token: " + token);
		}
		return nextPage(token, DEFAULT_PAGE_SIZE);
	}

	private RetrieveResult nextPage(String token, int pageSize) {
		List<ObjectContent> rest = pendingResults.remove(token);
		RetrieveResult result = new RetrieveResult();
		result.getObjects().addAll(rest.subList(0, Math.min(pageSize, rest.size())));
		if (rest.size() > pageSize) {
			pendingResults.put(token, new ArrayList<ObjectContent>(rest.subList(pageSize, rest.size())));
			result.setToken(token);
		}
		return result;
	}

	/**
	 * The visit of the objects of one filter spec: from each object spec, through the traversal
	 * specs, reporting each object reached (unless skipped) once, with the properties asked for its type.
	 */
	private class Traversal {

		private final PropertyFilterSpec spec;

		private final List<ObjectContent> found;

		private final Set<String> reported = new HashSet<String>();

		private final Map<TraversalSpec, Set<String>> traversed = new IdentityHashMap<TraversalSpec, Set<String>>();

		private final Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();

		Traversal(PropertyFilterSpec spec, List<ObjectContent> found) {
			this.spec = spec;
			this.found = found;
		}

		void run() {
			for (ObjectSpec objectSpec : spec.getObjectSet()) {
				collectNames(objectSpec.getSelectSet());
			}
			for (ObjectSpec objectSpec : spec.getObjectSet()) {
				visit(objectSpec.getObj(), !Boolean.TRUE.equals(objectSpec.isSkip()), objectSpec.getSelectSet());
			}
		}

		private void collectNames(List<SelectionSpec> selections) {
			for (SelectionSpec selection : selections) {
				if (selection instanceof TraversalSpec && selection.getName() != null && !named.containsKey(selection.getName())) {
					named.put(selection.getName(), (TraversalSpec) selection);
					collectNames(((TraversalSpec) selection).getSelectSet());
				}
			}
		}

		private void visit(ManagedObjectReference ref, boolean report, List<SelectionSpec> selections) {
			if (report && reported.add(ref.getValue())) {
				report(ref);
			}
			for (SelectionSpec selection : selections) {
				TraversalSpec traversal = selection instanceof TraversalSpec ? (TraversalSpec) selection : named.get(selection.getName());
				if (traversal == null || !ref.getType().equals(traversal.getType())
						|| !traversed.computeIfAbsent(traversal, t -> new HashSet<String>()).add(ref.getValue())) {
					continue;
				}
				for (ManagedObjectReference target : follow(ref, traversal.getPath())) {
					visit(target, !Boolean.TRUE.equals(traversal.isSkip()), traversal.getSelectSet());
				}
			}
		}

		/**
		 * @return the objects the property of the object refers to
		 */
		private List<ManagedObjectReference> follow(ManagedObjectReference ref, String path) {
			List<ManagedObjectReference> targets = new ArrayList<ManagedObjectReference>();
			if ("ContainerView".equals(ref.getType()) && "view".equals(path)) {
				List<ManagedObjectReference> view = views.get(ref.getValue());
				if (view != null) {
					targets.addAll(view);
				}
			} else {
				// Only a property that holds a single reference is followed, and the root folder
				// has no properties. A traversal spec along Folder childEntity therefore reaches
				// nothing, where vCenter yields the folder's children; the only path that reaches
				// many objects is view on a ContainerView.
				Inventory.Entity entity = inventory.entities.get(ref.getValue());
				Object value = entity == null ? null : entity.properties.get(path);
				if (value instanceof ManagedObjectReference) {
					targets.add((ManagedObjectReference) value);
				}
			}
			return targets;
		}

		private void report(ManagedObjectReference ref) {
			Inventory.Entity entity = inventory.entities.get(ref.getValue());
			for (PropertySpec propertySpec : spec.getPropSet()) {
				if (entity == null || !ref.getType().equals(propertySpec.getType())) {
					continue;
				}
				ObjectContent content = new ObjectContent();
				content.setObj(ref);
				for (String path : propertySpec.getPathSet()) {
					Object value = entity.properties.get(path);
					if (value != null) {
						DynamicProperty property = new DynamicProperty();
						property.setName(path);
						property.setVal(value);
						content.getPropSet().add(property);
					}
				}
				found.add(content);
				return;
			}
		}
	}

	@Override
	public Map<String, Object> getRequestContext() {
		return requestContext;
	}

	@Override
	public Map<String, Object> getResponseContext() {
		return responseContext;
	}

	@Override
	public Binding getBinding() {
		throw new UnsupportedOperationException("The vCenter stand-in has no SOAP binding");
	}

	@Override
	public EndpointReference getEndpointReference() {
		throw new UnsupportedOperationException("The vCenter stand-in has no endpoint reference");
	}

	@Override
	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
		throw new UnsupportedOperationException("The vCenter stand-in has no endpoint reference");
	}
}
