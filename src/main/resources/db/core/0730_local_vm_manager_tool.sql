-- The local VM Manager Tool, installed with the server (VMManagerToolType LOCAL, computer 0): the VM
-- manager scan import (MergeVmManagerDataAction) files the reports of the server's own data collector
-- (VMMAN/upload) under it, and the VM manager settings (UpdateVMManagersAction) need it.
INSERT INTO sam.vm_manager_tools (remote_computer_id, computer_id, install_time, is_deleted, vmtool_type)
	VALUES (0, 0, CURRENT TIMESTAMP, 0, 2);
